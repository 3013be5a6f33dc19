/*
 * Native half of LslideView: draws the text with android.graphics (through JNI, so the same
 * source serves a device and the JVM) and cuts what was drawn out of the background.
 */
#include <jni.h>

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
	return (*env)->GetMethodID(env, cls, name, sig);
}

/**
 * Draws str on bit in the given colour, alpha and size: centred in rect, or at tx / ty (the
 * text's left and top) where they are set (-1 means not set). A bitmap that is not mutable is
 * drawn on as a copy made with config. Returns the bitmap drawn on.
 */
JNIEXPORT jobject JNICALL Java_com_drameNix_slidView_LslideView_DrawTextOnBitmap(JNIEnv *env,
		jclass cls, jobject bit, jstring str, jobject rect, jint color, jint alpha, jfloat size,
		jobject config, jint tx, jint ty)
{
	jclass bmpCls = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass paintCls = (*env)->FindClass(env, "android/graphics/Paint");
	jclass canvasCls = (*env)->FindClass(env, "android/graphics/Canvas");
	jclass rectCls = (*env)->GetObjectClass(env, rect);
	jobject paint, canvas;
	jfloat width, ascent, descent, x, y;
	jint left, top, right, bottom;

	if (str == NULL)
		return bit;
	if (!(*env)->CallBooleanMethod(env, bit, method(env, bmpCls, "isMutable", "()Z")))
		bit = (*env)->CallObjectMethod(env, bit, method(env, bmpCls, "copy",
				"(Landroid/graphics/Bitmap$Config;Z)Landroid/graphics/Bitmap;"), config, JNI_TRUE);

	paint = (*env)->NewObject(env, paintCls, method(env, paintCls, "<init>", "(I)V"),
			1 /* Paint.ANTI_ALIAS_FLAG */);
	(*env)->CallVoidMethod(env, paint, method(env, paintCls, "setColor", "(I)V"), color);
	(*env)->CallVoidMethod(env, paint, method(env, paintCls, "setAlpha", "(I)V"), alpha);
	(*env)->CallVoidMethod(env, paint, method(env, paintCls, "setTextSize", "(F)V"), size);
	width = (*env)->CallFloatMethod(env, paint, method(env, paintCls, "measureText",
			"(Ljava/lang/String;)F"), str);
	ascent = (*env)->CallFloatMethod(env, paint, method(env, paintCls, "ascent", "()F"));
	descent = (*env)->CallFloatMethod(env, paint, method(env, paintCls, "descent", "()F"));

	left = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rectCls, "left", "I"));
	top = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rectCls, "top", "I"));
	right = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rectCls, "right", "I"));
	bottom = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, rectCls, "bottom", "I"));

	// ascent is negative: the baseline sits -ascent below the text's top.
	x = tx != -1 ? tx : left + (right - left - width) / 2;
	y = ty != -1 ? ty - ascent : (top + bottom - ascent - descent) / 2;

	canvas = (*env)->NewObject(env, canvasCls, method(env, canvasCls, "<init>",
			"(Landroid/graphics/Bitmap;)V"), bit);
	(*env)->CallVoidMethod(env, canvas, method(env, canvasCls, "drawText",
			"(Ljava/lang/String;FFLandroid/graphics/Paint;)V"), str, x, y, paint);
	return bit;
}

/**
 * Puts bitSrc into bitDst with what was drawn on bitDst cut out: each pixel keeps bitSrc's colour,
 * its alpha lowered by the alpha drawn there. Returns bitDst.
 */
JNIEXPORT jobject JNICALL Java_com_drameNix_slidView_LslideView_DrawBitmap(JNIEnv *env,
		jclass cls, jobject bitDst, jobject bitSrc)
{
	jclass bmpCls = (*env)->FindClass(env, "android/graphics/Bitmap");
	jmethodID getPixels = method(env, bmpCls, "getPixels", "([IIIIIII)V");
	jint w = (*env)->CallIntMethod(env, bitDst, method(env, bmpCls, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bitDst, method(env, bmpCls, "getHeight", "()I"));
	jintArray maskArr = (*env)->NewIntArray(env, w * h);
	jintArray pixelArr = (*env)->NewIntArray(env, w * h);
	jint *mask, *pixels;
	jint i;

	(*env)->CallVoidMethod(env, bitDst, getPixels, maskArr, 0, w, 0, 0, w, h);
	(*env)->CallVoidMethod(env, bitSrc, getPixels, pixelArr, 0, w, 0, 0, w, h);
	mask = (*env)->GetIntArrayElements(env, maskArr, NULL);
	pixels = (*env)->GetIntArrayElements(env, pixelArr, NULL);
	for (i = 0; i < w * h; i++)
	{
		unsigned int p = (unsigned int) pixels[i];
		unsigned int a = (p >> 24) * (255 - ((unsigned int) mask[i] >> 24)) / 255;
		pixels[i] = (jint) ((p & 0xffffff) | (a << 24));
	}
	(*env)->ReleaseIntArrayElements(env, maskArr, mask, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, pixelArr, pixels, 0);
	(*env)->CallVoidMethod(env, bitDst, method(env, bmpCls, "setPixels", "([IIIIIII)V"),
			pixelArr, 0, w, 0, 0, w, h);
	return bitDst;
}
