/*
 * Stand-in for libksimage, the native skin-smoothing filter library that can't be had. It
 * implements the native methods of com.cyrilio.VPCFiltersPlatform.android.CGPUImageFilterWrapper
 * and KSImageSkinSmootherFilter4 as a pass-through filter: draw() renders the input texture
 * unchanged, and the smoothing settings have no effect. Needs an OpenGL ES 2 context on the
 * calling thread for init(), draw() and destroy(), as the filter wrapper provides.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <GLES2/gl2.h>

typedef struct {
    GLuint program;
    GLint position;
    GLint texCoord;
    GLint texture;
} Filter;

static const char *VERTEX_SHADER =
    "attribute vec4 position;\n"
    "attribute vec4 inputTextureCoordinate;\n"
    "varying vec2 textureCoordinate;\n"
    "void main() {\n"
    "    gl_Position = position;\n"
    "    textureCoordinate = inputTextureCoordinate.xy;\n"
    "}\n";

static const char *FRAGMENT_SHADER =
    "precision mediump float;\n"
    "varying vec2 textureCoordinate;\n"
    "uniform sampler2D inputImageTexture;\n"
    "void main() {\n"
    "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
    "}\n";

static jlong nextContext = 1;

static GLuint compile(GLenum type, const char *source) {
    GLuint shader = glCreateShader(type);
    glShaderSource(shader, 1, &source, NULL);
    glCompileShader(shader);
    return shader;
}

#define WRAPPER(name) Java_com_cyrilio_VPCFiltersPlatform_android_CGPUImageFilterWrapper_##name
#define SMOOTHER(name) Java_com_cyrilio_VPCFiltersPlatform_android_SkinSmootherFilter_KSImageSkinSmootherFilter4_##name

JNIEXPORT void JNICALL WRAPPER(initCGPUImage)(JNIEnv *env, jclass cls) {
}

/* Native contexts carry no state here; each gets its own id. */
JNIEXPORT jlong JNICALL WRAPPER(createContext)(JNIEnv *env, jclass cls) {
    return nextContext++;
}

JNIEXPORT void JNICALL WRAPPER(setContext)(JNIEnv *env, jclass cls, jlong context) {
}

/* Builds the pass-through program in the current GL context. */
JNIEXPORT void JNICALL WRAPPER(init)(JNIEnv *env, jclass cls, jlong handle) {
    Filter *f = (Filter *) (intptr_t) handle;
    GLuint vertex = compile(GL_VERTEX_SHADER, VERTEX_SHADER);
    GLuint fragment = compile(GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
    f->program = glCreateProgram();
    glAttachShader(f->program, vertex);
    glAttachShader(f->program, fragment);
    glLinkProgram(f->program);
    glDeleteShader(vertex);
    glDeleteShader(fragment);
    f->position = glGetAttribLocation(f->program, "position");
    f->texCoord = glGetAttribLocation(f->program, "inputTextureCoordinate");
    f->texture = glGetUniformLocation(f->program, "inputImageTexture");
}

JNIEXPORT void JNICALL WRAPPER(setInputSize)(JNIEnv *env, jclass cls, jlong handle, jint width, jint height) {
}

/* Draws textureId onto the quad of cubeBuffer with the coordinates of textureBuffer (direct buffers). */
JNIEXPORT void JNICALL WRAPPER(draw)(JNIEnv *env, jclass cls, jlong handle, jint textureId,
                                     jobject cubeBuffer, jobject textureBuffer) {
    Filter *f = (Filter *) (intptr_t) handle;
    if (f->program == 0) {
        return;
    }
    glUseProgram(f->program);
    glVertexAttribPointer(f->position, 2, GL_FLOAT, GL_FALSE, 0, (*env)->GetDirectBufferAddress(env, cubeBuffer));
    glEnableVertexAttribArray(f->position);
    glVertexAttribPointer(f->texCoord, 2, GL_FLOAT, GL_FALSE, 0, (*env)->GetDirectBufferAddress(env, textureBuffer));
    glEnableVertexAttribArray(f->texCoord);
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_2D, (GLuint) textureId);
    glUniform1i(f->texture, 0);
    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    glDisableVertexAttribArray(f->position);
    glDisableVertexAttribArray(f->texCoord);
    glBindTexture(GL_TEXTURE_2D, 0);
}

/* Deletes the program; init() builds it again if the filter is set up once more. */
JNIEXPORT void JNICALL WRAPPER(destroy)(JNIEnv *env, jclass cls, jlong handle) {
    Filter *f = (Filter *) (intptr_t) handle;
    if (f->program != 0) {
        glDeleteProgram(f->program);
        f->program = 0;
    }
}

JNIEXPORT jlong JNICALL SMOOTHER(alloc)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Filter));
}

JNIEXPORT void JNICALL SMOOTHER(loadLookupFromPath)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
}

JNIEXPORT void JNICALL SMOOTHER(setBright)(JNIEnv *env, jclass cls, jlong handle, jfloat value) {
}

JNIEXPORT void JNICALL SMOOTHER(setFastMode)(JNIEnv *env, jclass cls, jlong handle, jboolean enabled) {
}

JNIEXPORT void JNICALL SMOOTHER(setSoften)(JNIEnv *env, jclass cls, jlong handle, jfloat value) {
}

JNIEXPORT void JNICALL SMOOTHER(setQuality)(JNIEnv *env, jclass cls, jlong handle, jfloat value) {
}
