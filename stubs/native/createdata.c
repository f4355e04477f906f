/* Stand-in for the native library createdata: turns a one-bit image into the raster print data of PrinterRJ and PrinterPocketJet. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/*
 * The one-bit image: rows of (width + 7) / 8 bytes, leftmost pixel in the top bit, 1 = black.
 * The print data: the header as given, then one line command per dot row, then the end command.
 *   RJ:        'g' 0x00 104 and 104 bytes a row (the 832-dot head), outputY rows; ends with 0x1A (print).
 *   PocketJet: 0x16 nL nH and n bytes a row, topMargin + height rows; n is lineMaxSize in M9 mode
 *              (the image from byte printStartPos on), else the paper width in bytes; ends with 0x0C (form feed).
 */

#define RJ_LINE_BYTES 104

/* Copies image row y into line, shifted right by offset dots; dots past the line are dropped. */
static void put_row(const unsigned char *image, int width, int y, unsigned char *line, int lineBytes, int offset)
{
	int inBytes = (width + 7) / 8;
	int x;

	for (x = 0; x < width; x++) {
		int dst = x + offset;
		if (dst < 0 || dst >= lineBytes * 8) continue;
		if (image[y * inBytes + x / 8] & (0x80 >> (x % 8))) {
			line[dst / 8] |= (unsigned char)(0x80 >> (dst % 8));
		}
	}
}

static jbyteArray to_java(JNIEnv *env, unsigned char *out, long size)
{
	jbyteArray result = NULL;

	if (out == NULL) return NULL;
	result = (*env)->NewByteArray(env, (jsize)size);
	if (result != NULL) {
		(*env)->SetByteArrayRegion(env, result, 0, (jsize)size, (const jbyte *)out);
	}
	free(out);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrinterRJ_oneBitBitmapToRaster(JNIEnv *env, jclass cls,
		jbyteArray inputByte, jint inputX, jint inputY, jint outputX, jint outputY, jint offsetY, jint offsetX,
		jbyteArray rjHeader, jint headerLength)
{
	long size = headerLength + (long)outputY * (3 + RJ_LINE_BYTES) + 1;
	unsigned char *out = calloc(size, 1);
	unsigned char *p;
	jbyte *image;
	int y;

	if (out == NULL) return NULL;
	(*env)->GetByteArrayRegion(env, rjHeader, 0, headerLength, (jbyte *)out);
	image = (*env)->GetByteArrayElements(env, inputByte, NULL);
	p = out + headerLength;
	for (y = 0; y < outputY; y++) {
		*p++ = 'g';
		*p++ = 0x00;
		*p++ = RJ_LINE_BYTES;
		if (y >= offsetY && y < offsetY + inputY) {
			put_row((const unsigned char *)image, inputX, y - offsetY, p, RJ_LINE_BYTES, offsetX);
		}
		p += RJ_LINE_BYTES;
	}
	*p = 0x1A;
	(*env)->ReleaseByteArrayElements(env, inputByte, image, JNI_ABORT);
	return to_java(env, out, size);
}

JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrinterPocketJet_oneBitBitmapToRaster(JNIEnv *env, jclass cls,
		jbyteArray oneBitBitmapData, jint width, jint height, jint paperWidth, jint paperHeight,
		jint topMargin, jint leftMargin, jboolean pj600, jboolean pjM9,
		jbyteArray initData, jint initDataLength, jint lineMaxSize, jint printStartPos)
{
	/* pj600 (the 300-dpi heads) takes the same lines: its resolution is in the paper size. */
	int lineBytes = pjM9 ? lineMaxSize : (paperWidth + 7) / 8;
	int offset = pjM9 ? printStartPos * 8 + leftMargin : leftMargin;
	int rows = topMargin + height;
	long size = initDataLength + (long)rows * (3 + lineBytes) + 1;
	unsigned char *out;
	unsigned char *p;
	jbyte *image;
	int y;

	if (lineBytes <= 0) return NULL;
	out = calloc(size, 1);
	if (out == NULL) return NULL;
	(*env)->GetByteArrayRegion(env, initData, 0, initDataLength, (jbyte *)out);
	image = (*env)->GetByteArrayElements(env, oneBitBitmapData, NULL);
	p = out + initDataLength;
	for (y = 0; y < rows; y++) {
		*p++ = 0x16;
		*p++ = (unsigned char)(lineBytes % 256);
		*p++ = (unsigned char)(lineBytes / 256);
		if (y >= topMargin) {
			put_row((const unsigned char *)image, width, y - topMargin, p, lineBytes, offset);
		}
		p += lineBytes;
	}
	*p = 0x0C;
	(*env)->ReleaseByteArrayElements(env, oneBitBitmapData, image, JNI_ABORT);
	return to_java(env, out, size);
}
