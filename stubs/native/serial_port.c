/*
 * Stand-in for the vendor's native library "serial_port" (libserial_port.so), which the device
 * image ships and this checkout can't have. It holds the two native methods of the code:
 *   MainService.isTouchScreen(String)      waits for one input event on the given device file:
 *                                          0 when one came, -1 when the file can't be read.
 *   LargePackManager.bsPatch(old, patch, out)  hands the patch to Debian's bspatch, which writes
 *                                          old + patch to out: 0 on success. The arguments
 *                                          come in the order of its caller, MainService.installApk.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/wait.h>

JNIEXPORT jint JNICALL
Java_com_mibebex_mid_service_MainService_isTouchScreen(JNIEnv *env, jobject self, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return -1;
    char buf[64];
    ssize_t n = read(fd, buf, sizeof buf);
    close(fd);
    return n > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_mibebex_mid_expand_largepack_LargePackManager_bsPatch(JNIEnv *env, jobject self,
        jstring oldPath, jstring patchPath, jstring newPath)
{
    const char *o = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *n = (*env)->GetStringUTFChars(env, newPath, NULL);
    const char *p = (*env)->GetStringUTFChars(env, patchPath, NULL);
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        execlp("bspatch", "bspatch", o, n, p, (char *) NULL);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status))
        status = WEXITSTATUS(status);
    else
        status = -1;
    (*env)->ReleaseStringUTFChars(env, oldPath, o);
    (*env)->ReleaseStringUTFChars(env, newPath, n);
    (*env)->ReleaseStringUTFChars(env, patchPath, p);
    return status;
}
