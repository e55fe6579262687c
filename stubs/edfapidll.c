/*
 * Stand-in for the native EDF API library (edfapidll), which can't be had here.
 * It is a plain JNI library for com.renritor.EDFConverter.edf2ascGUI, built by the Maven build
 * into target/native/libedfapidll.so. It does not decode EDF recordings: each ASC file it writes
 * holds header lines naming the source file and the options received, then the EDF's bytes as
 * they are.
 */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

extern char **environ;

#define CHUNK 65536

/* Logs through edf2ascGUI.printLog. An exception thrown by a callback is left pending, as JNI
 * leaves it, so that runedf2asc throws it to its Java caller; later callbacks are skipped. */
static void logLine(JNIEnv *env, jclass cls, const char *fmt, const char *arg)
{
  char line[8192];
  jmethodID m;
  jstring s;
  if ((*env)->ExceptionCheck(env))
    return;
  m = (*env)->GetStaticMethodID(env, cls, "printLog", "(Ljava/lang/String;)V");
  snprintf(line, sizeof line, fmt, arg);
  s = (*env)->NewStringUTF(env, line);
  (*env)->CallStaticVoidMethod(env, cls, m, s);
  (*env)->DeleteLocalRef(env, s);
}

static void progress(JNIEnv *env, jclass cls, int p)
{
  jmethodID m;
  if ((*env)->ExceptionCheck(env))
    return;
  m = (*env)->GetStaticMethodID(env, cls, "progressUpdate", "(I)I");
  (*env)->CallStaticIntMethod(env, cls, m, (jint)p);
}

/* The ASC path: the EDF's name with its extension replaced by .asc, beside the EDF or in outDir. */
static char *ascPath(const char *edf, const char *outDir)
{
  const char *base = strrchr(edf, '/');
  size_t dirLen = base ? (size_t)(base - edf + 1) : 0;
  char *path, *dot;
  base = base ? base + 1 : edf;
  path = malloc((outDir ? strlen(outDir) + 1 : dirLen) + strlen(base) + 5);
  if (outDir)
    sprintf(path, "%s/%s", outDir, base);
  else
    sprintf(path, "%.*s%s", (int)dirLen, edf, base);
  dot = strrchr(path, '.');
  if (dot && dot > strrchr(path, '/'))
    *dot = '\0';
  strcat(path, ".asc");
  return path;
}

/* Converts one EDF file; returns 0 on success. */
static int convert(JNIEnv *env, jclass cls, const char *edf, const char *outDir, const char *options)
{
  FILE *in = fopen(edf, "rb"), *out;
  char *data = NULL, *asc;
  long size, got = 0;
  size_t n;
  int failed;

  if (!in || fseek(in, 0, SEEK_END) != 0 || (size = ftell(in)) < 0 || fseek(in, 0, SEEK_SET) != 0) {
    if (in)
      fclose(in);
    logLine(env, cls, "cannot read EDF file %s\n", edf);
    return 1;
  }
  data = malloc(size > 0 ? size : 1);
  while (got < size && (n = fread(data + got, 1, size - got < CHUNK ? size - got : CHUNK, in)) > 0) {
    got += n;
    progress(env, cls, (int)(got * 99 / size));
  }
  fclose(in);
  if (got < size) {
    free(data);
    logLine(env, cls, "cannot read EDF file %s\n", edf);
    return 1;
  }

  asc = ascPath(edf, outDir);
  out = fopen(asc, "wb");
  failed = !out;
  if (out) {
    fprintf(out, "** CONVERTED FROM %s\n** OPTIONS:%s\n", edf, options);
    failed = fwrite(data, 1, size, out) != (size_t)size;
    failed |= fclose(out) != 0;
  }
  free(data);
  if (failed) {
    logLine(env, cls, "cannot write ASC file %s\n", asc);
  } else {
    progress(env, cls, 100);
    logLine(env, cls, "converted to %s\n", asc);
  }
  free(asc);
  return failed;
}

/* argv is "edf2asc", the options, then the EDF paths. -p, -reparse and -fout take a value. */
JNIEXPORT jint JNICALL Java_com_renritor_EDFConverter_edf2ascGUI_runedf2asc(JNIEnv *env, jclass cls, jobjectArray argv)
{
  jsize argc = (*env)->GetArrayLength(env, argv), i;
  char **args = calloc(argc + 1, sizeof(char *)), **paths = calloc(argc + 1, sizeof(char *));
  char *options = calloc(1, 1), *outDir = NULL;
  size_t optLen = 0;
  int failures = 0, nPaths = 0;

  for (i = 0; i < argc; i++) {
    jstring s = (jstring)(*env)->GetObjectArrayElement(env, argv, i);
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    args[i] = strdup(c);
    if (s) {
      (*env)->ReleaseStringUTFChars(env, s, c);
      (*env)->DeleteLocalRef(env, s);
    }
  }
  /* Options are gathered, in their order, before any file is converted, so each ASC names them all. */
  for (i = 1; i < argc; i++) {
    int takesValue = !strcmp(args[i], "-p") || !strcmp(args[i], "-reparse") || !strcmp(args[i], "-fout");
    if (args[i][0] != '-') {
      paths[nPaths++] = args[i];
    } else if (takesValue && i + 1 < argc) {
      if (!strcmp(args[i], "-p"))
        outDir = args[i + 1];
      options = realloc(options, optLen + strlen(args[i]) + strlen(args[i + 1]) + 3);
      optLen += sprintf(options + optLen, " %s %s", args[i], args[i + 1]);
      i++;
    } else {
      options = realloc(options, optLen + strlen(args[i]) + 2);
      optLen += sprintf(options + optLen, " %s", args[i]);
    }
  }
  for (i = 0; i < nPaths; i++) {
    logLine(env, cls, "processing file %s\n", paths[i]);
    if ((*env)->ExceptionCheck(env))
      break;
    failures += convert(env, cls, paths[i], outDir, options);
  }
  for (i = 0; i < argc; i++)
    free(args[i]);
  free(args);
  free(paths);
  free(options);
  return failures;
}

JNIEXPORT jstring JNICALL Java_com_renritor_EDFConverter_edf2ascGUI_getEDFAPIVersion(JNIEnv *env, jclass cls)
{
  return (*env)->NewStringUTF(env, "EDF API stand-in 1.0");
}

/* Hands the document to the desktop's opener; true when the file exists and xdg-open started. */
JNIEXPORT jboolean JNICALL Java_com_renritor_EDFConverter_edf2ascGUI_openDocument(JNIEnv *env, jclass cls, jstring doc)
{
  const char *path = (*env)->GetStringUTFChars(env, doc, NULL);
  char *argv[] = { "xdg-open", (char *)path, NULL };
  pid_t pid;
  int ok = access(path, F_OK) == 0 && posix_spawnp(&pid, "xdg-open", NULL, NULL, argv, environ) == 0;
  (*env)->ReleaseStringUTFChars(env, doc, path);
  return ok ? JNI_TRUE : JNI_FALSE;
}
