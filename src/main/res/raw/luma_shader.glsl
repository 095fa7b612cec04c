#extension GL_OES_EGL_image_external : require
// Luma key: dark pixels become transparent, bright ones stay; fade scales the result.
precision mediump float;
uniform samplerExternalOES texSamplerOES;
uniform float fade;
varying vec2 texCoord;

void main()
{
    vec4 color = texture2D(texSamplerOES, texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(color.rgb, luma * fade);
}
