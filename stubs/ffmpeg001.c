/* Replacement for the outside library ffmpeg001: JFFMPEGJNI.main_ffmpeg spawns Debian's ffmpeg
 * program with the given arguments, waits for it and returns its exit status. */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <fcntl.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_outfit7_ffmpeg_JFFMPEGJNI_main_1ffmpeg(JNIEnv *env, jclass cls,
		jint argc, jobjectArray args)
{
	char **argv = calloc(argc + 1, sizeof(char *));
	posix_spawn_file_actions_t actions;
	pid_t pid;
	int status = -1, i;

	for (i = 0; i < argc; i++) {
		jstring arg = (*env)->GetObjectArrayElement(env, args, i);
		argv[i] = (char *) (*env)->GetStringUTFChars(env, arg, NULL);
	}
	/* ffmpeg reads keys from stdin; the JVM's stdin is not its to read. */
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
	if (posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid)
		status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
	posix_spawn_file_actions_destroy(&actions);
	for (i = 0; i < argc; i++)
		(*env)->ReleaseStringUTFChars(env, (*env)->GetObjectArrayElement(env, args, i), argv[i]);
	free(argv);
	return status;
}
