/**
 * Declares the module, which needs java.desktop for Swing and the AWT desktop handlers.
 */
module com.renritor.EDFConverter {
    requires java.base;
    requires java.desktop;
    requires java.datatransfer;
}
