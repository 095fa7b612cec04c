#extension GL_OES_EGL_image_external : require
// Plain video: samples the SurfaceTexture frame.
precision mediump float;
uniform samplerExternalOES texSamplerOES;
varying vec2 texCoord;

void main()
{
    gl_FragColor = texture2D(texSamplerOES, texCoord);
}
