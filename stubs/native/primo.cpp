/*
 * Stand-in for the app's native library "Primo" (libPrimo.so), whose source is missing.
 *
 * The real library fits a face tracker to the faces it finds and reshapes them. Neither the tracker
 * nor the reshaping is served anywhere, so this stand-in leaves both out: executeChangePrikura only
 * detects faces, with OpenCV's CascadeClassifier, and leaves the bitmap as it is. The tracker's file
 * is only opened. generateComparableImage composes the before/after image for real.
 *
 * Bitmap pixels are reached through Bitmap's own Java methods (getWidth, getHeight, getPixels,
 * setPixels), as jnigraphics is not available off the phone.
 */
#include <jni.h>

#include <fstream>
#include <string>
#include <vector>

#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

namespace {

// An ARGB_8888 bitmap's pixels as a 4-channel Mat, or an empty Mat for a null bitmap.
cv::Mat readPixels(JNIEnv *env, jobject bitmap) {
    if (bitmap == nullptr) {
        return cv::Mat();
    }
    jclass cls = env->GetObjectClass(bitmap);
    int width = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    int height = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    jintArray pixels = env->NewIntArray(width * height);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"),
                        pixels, 0, width, 0, 0, width, height);
    cv::Mat mat(height, width, CV_8UC4);
    env->GetIntArrayRegion(pixels, 0, width * height, reinterpret_cast<jint *>(mat.data));
    env->DeleteLocalRef(pixels);
    return mat;
}

void writePixels(JNIEnv *env, jobject bitmap, const cv::Mat &mat) {
    jintArray pixels = env->NewIntArray(mat.cols * mat.rows);
    env->SetIntArrayRegion(pixels, 0, mat.cols * mat.rows, reinterpret_cast<const jint *>(mat.data));
    jclass cls = env->GetObjectClass(bitmap);
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"),
                        pixels, 0, mat.cols, 0, 0, mat.cols, mat.rows);
    env->DeleteLocalRef(pixels);
}

std::string toString(JNIEnv *env, jstring s) {
    if (s == nullptr) {
        return std::string();
    }
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

// One panel: the label scaled over the strip above the photo.
void drawPanel(const cv::Mat &label, const cv::Mat &photo, cv::Mat panel) {
    int strip = panel.rows - photo.rows;
    if (strip > 0) {
        cv::resize(label, panel(cv::Rect(0, 0, panel.cols, strip)), cv::Size(panel.cols, strip));
    }
    photo.copyTo(panel(cv::Rect(0, strip, photo.cols, photo.rows)));
}

}  // namespace

extern "C" JNIEXPORT jboolean JNICALL
Java_com_cynelia_primo_PrimoIO_executeChangePrikura(JNIEnv *env, jclass, jobject prikura,
                                                    jstring cascade, jstring track) {
    cv::CascadeClassifier classifier;
    if (!classifier.load(toString(env, cascade))) {
        return JNI_FALSE;
    }
    std::ifstream tracker(toString(env, track));
    if (!tracker.is_open()) {
        return JNI_FALSE;
    }
    cv::Mat pixels = readPixels(env, prikura);
    if (pixels.empty()) {
        return JNI_FALSE;
    }
    // The ints are 0xAARRGGBB, which lie in memory as B, G, R, A on a little-endian machine.
    cv::Mat gray;
    cv::cvtColor(pixels, gray, cv::COLOR_BGRA2GRAY);
    cv::equalizeHist(gray, gray);
    std::vector<cv::Rect> faces;
    classifier.detectMultiScale(gray, faces, 1.1, 3, 0, cv::Size(24, 24));
    return faces.empty() ? JNI_FALSE : JNI_TRUE;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_cynelia_primo_PrimoIO_generateComparableImage(JNIEnv *env, jclass, jobject before,
                                                       jobject after, jobject origin,
                                                       jobject executed, jobject dest) {
    cv::Mat beforeLabel = readPixels(env, before);
    cv::Mat afterLabel = readPixels(env, after);
    cv::Mat originPhoto = readPixels(env, origin);
    cv::Mat executedPhoto = readPixels(env, executed);
    cv::Mat out = readPixels(env, dest);
    if (beforeLabel.empty() || afterLabel.empty() || originPhoto.empty() || executedPhoto.empty()
            || out.empty() || originPhoto.size() != executedPhoto.size()) {
        return JNI_FALSE;
    }
    // A wide photo stacks the two panels, any other sets them side by side.
    bool wide = executedPhoto.cols > executedPhoto.rows;
    cv::Size panel(executedPhoto.cols, wide ? out.rows / 2 : out.rows);
    if (out.cols != (wide ? panel.width : panel.width * 2) || panel.height < executedPhoto.rows) {
        return JNI_FALSE;
    }
    cv::Rect second = wide ? cv::Rect(0, panel.height, panel.width, panel.height)
                           : cv::Rect(panel.width, 0, panel.width, panel.height);
    drawPanel(beforeLabel, originPhoto, out(cv::Rect(cv::Point(0, 0), panel)));
    drawPanel(afterLabel, executedPhoto, out(second));
    writePixels(env, dest, out);
    return JNI_TRUE;
}
