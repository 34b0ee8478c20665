/*
 * Draws the live camera image as a full-screen background with OpenGL ES 2.0 and an external OES
 * texture. Call create() on the GL thread first. It creates the texture (its id is exposed
 * read-only as `texture`) and compiles and links the shader program. Each draw(frame) then asks
 * ARCore to map the fixed screen-corner quad to texture coordinates for that frame and renders the
 * quad as a triangle strip. The `vertices` and `uv` buffers are reused on every frame.
 */
package al.arkipro.arcore

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class CameraBackground {
    /**
     * 32 bytes hold 8 floats: four (x, y) corners in device coordinates, ordered bottom-left,
     * bottom-right, top-left, top-right, so a four-vertex triangle strip covers the whole screen.
     */
    private val vertices: FloatBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(floatArrayOf(-1f,-1f,1f,-1f,-1f,1f,1f,1f)); position(0)
    }
    /**
     * Holds the four matching texture coordinates. Every draw() refills it, so it has no initial
     * contents.
     */
    private val uv: FloatBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private var program = 0
    var texture = 0; private set

    fun create() {
        val t = IntArray(1); GLES20.glGenTextures(1,t,0); texture = t[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,texture)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE)
        val vs = createShader(GLES20.GL_VERTEX_SHADER, "attribute vec2 p;attribute vec2 t;varying vec2 uv;void main(){gl_Position=vec4(p,0.,1.);uv=t;}")
        val fs = createShader(GLES20.GL_FRAGMENT_SHADER, "#extension GL_OES_EGL_image_external : require\nprecision mediump float;uniform samplerExternalOES camera;varying vec2 uv;void main(){gl_FragColor=texture2D(camera,uv);}")
        program = GLES20.glCreateProgram(); GLES20.glAttachShader(program,vs); GLES20.glAttachShader(program,fs); GLES20.glLinkProgram(program)
        val linked = IntArray(1); GLES20.glGetProgramiv(program,GLES20.GL_LINK_STATUS,linked,0)
        // A link failure throws IllegalStateException; compile failures throw earlier from
        // createShader with the driver's info log.
        if (linked[0]==0) throw IllegalStateException("Pamja AR nuk mbështetet nga pajisja.")
        // Once linked, the program keeps the compiled code, so the shader objects can be freed.
        GLES20.glDeleteShader(vs); GLES20.glDeleteShader(fs)
    }
    private fun createShader(type: Int, source: String): Int {
        val id = GLES20.glCreateShader(type); GLES20.glShaderSource(id,source); GLES20.glCompileShader(id)
        val ok = IntArray(1); GLES20.glGetShaderiv(id,GLES20.GL_COMPILE_STATUS,ok,0)
        if (ok[0]==0) throw IllegalStateException("Kamera nuk u vizatua: ${GLES20.glGetShaderInfoLog(id)}")
        return id
    }
    fun draw(frame: Frame) {
        // A zero timestamp skips the frame and draws nothing.
        if (frame.timestamp == 0L) return
        vertices.position(0); uv.position(0)
        // The transform reads and writes from each buffer's current position, so both are rewound
        // before the call and again after it, because glVertexAttribPointer also starts at the
        // position.
        frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, vertices, Coordinates2d.TEXTURE_NORMALIZED, uv)
        vertices.position(0); uv.position(0)
        // Depth is off so the background never occludes later content. Only the depth mask is
        // restored at the end; GL_DEPTH_TEST stays disabled after draw().
        GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glDepthMask(false); GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"camera"),0)
        val p = GLES20.glGetAttribLocation(program,"p"); val t = GLES20.glGetAttribLocation(program,"t")
        GLES20.glEnableVertexAttribArray(p); GLES20.glEnableVertexAttribArray(t)
        GLES20.glVertexAttribPointer(p,2,GLES20.GL_FLOAT,false,0,vertices); GLES20.glVertexAttribPointer(t,2,GLES20.GL_FLOAT,false,0,uv)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4); GLES20.glDisableVertexAttribArray(p); GLES20.glDisableVertexAttribArray(t)
        GLES20.glDepthMask(true)
    }
}
