/*
 * Native part of StabilityTest: the methods that Run declares native.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* The architecture this library was built for, from the compiler's predefined macros. */
JNIEXPORT jstring JNICALL Java_com_obdelio_stability_Run_getArch(JNIEnv *env, jclass cls)
{
#if defined(__x86_64__)
	const char *arch = "INTEL X86-64";
#elif defined(__i386__)
	const char *arch = "INTEL X86";
#elif defined(__aarch64__)
	const char *arch = "ARMv8-A (AArch64)";
#elif defined(__ARM_ARCH_7A__) && defined(__ARM_NEON__)
	const char *arch = "ARMv7-A + NEON";
#elif defined(__ARM_ARCH_7A__)
	const char *arch = "ARMv7-A";
#elif defined(__arm__)
	const char *arch = "ARMv5TE";
#elif defined(__mips__)
	const char *arch = "MIPS";
#else
	const char *arch = "unknown";
#endif
	return (*env)->NewStringUTF(env, arch);
}

/* The same trial division as WorkerThread.checkPrime: odd divisors from 3 to n/2. */
JNIEXPORT jboolean JNICALL Java_com_obdelio_stability_Run_checkPrime(JNIEnv *env, jclass cls, jint n)
{
	jint s = n / 2;
	jint i;
	for (i = 3; i <= s; i += 2)
		if (n % i == 0)
			return JNI_FALSE;
	return JNI_TRUE;
}

/* arr_size is in MiB: fills a buffer of that size, copies it with memcpy and compares the copy. */
JNIEXPORT jboolean JNICALL Java_com_obdelio_stability_Run_memcpyTest(JNIEnv *env, jclass cls, jint arr_size)
{
	size_t size = (size_t) arr_size * 1024 * 1024;
	unsigned char *src, *dst;
	size_t i;
	jboolean same;

	if (size == 0)
		return JNI_TRUE;
	src = malloc(size);
	dst = malloc(size);
	if (src == NULL || dst == NULL) {
		free(src);
		free(dst);
		return JNI_FALSE;
	}
	for (i = 0; i < size; i++)
		src[i] = (unsigned char) (i * 31 + 7);
	memcpy(dst, src, size);
	same = memcmp(src, dst, size) == 0 ? JNI_TRUE : JNI_FALSE;
	free(src);
	free(dst);
	return same;
}

#define N 300

static double seconds(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Solves a x = b in place by LU factorisation with partial pivoting and back-substitution. */
static void solve(double *a, double *b)
{
	int i, j, k, p;
	double t;

	for (k = 0; k < N - 1; k++) {
		p = k;
		for (i = k + 1; i < N; i++)
			if (fabs(a[i * N + k]) > fabs(a[p * N + k]))
				p = i;
		if (p != k) {
			for (j = 0; j < N; j++) {
				t = a[k * N + j]; a[k * N + j] = a[p * N + j]; a[p * N + j] = t;
			}
			t = b[k]; b[k] = b[p]; b[p] = t;
		}
		for (i = k + 1; i < N; i++) {
			t = a[i * N + k] / a[k * N + k];
			a[i * N + k] = t;
			for (j = k + 1; j < N; j++)
				a[i * N + j] -= t * a[k * N + j];
			b[i] -= t * b[k];
		}
	}
	for (i = N - 1; i >= 0; i--) {
		t = b[i];
		for (j = i + 1; j < N; j++)
			t -= a[i * N + j] * b[j];
		b[i] = t / a[i * N + i];
	}
}

/*
 * LINPACK-style benchmark: solves a dense N x N system whose solution is all ones, again and again
 * until the solves have taken at least a second, and returns the KFLOPS measured (2/3 N^3 + 2 N^2 a solve).
 */
JNIEXPORT jint JNICALL Java_com_obdelio_stability_Run_linpackc(JNIEnv *env, jclass cls)
{
	double *a = malloc(sizeof(double) * N * N);
	double *b = malloc(sizeof(double) * N);
	double start, elapsed = 0, ops = 2.0 / 3.0 * N * N * N + 2.0 * N * N;
	volatile double sink = 0;
	unsigned int seed = 1;
	long runs = 0;
	int i, j;

	if (a == NULL || b == NULL) {
		free(a);
		free(b);
		return 0;
	}
	do {
		for (i = 0; i < N; i++) {
			b[i] = 0;
			for (j = 0; j < N; j++) {
				seed = seed * 1103515245 + 12345;
				a[i * N + j] = (seed >> 16 & 0x7fff) / 32768.0 - 0.5;
				b[i] += a[i * N + j];
			}
		}
		start = seconds();
		solve(a, b);
		elapsed += seconds() - start;
		sink += b[0];
		runs++;
	} while (elapsed < 1.0);
	free(a);
	free(b);
	return (jint) (ops * runs / elapsed / 1000.0);
}
