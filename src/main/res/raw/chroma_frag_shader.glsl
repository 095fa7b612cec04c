#extension GL_OES_EGL_image_external : require
// Chroma key: pixels close to chromaColor become transparent; fade scales the result.
// chromaColor may be given as 0-255 or 0-1 per channel, chromaColorTolerance as a percent (0-100)
// or a fraction (0-1) of the largest colour distance. Above the tolerance,
// smoothstep(chromaEdge0, chromaEdge1) softens the edge; with chromaEdge1 <= chromaEdge0 the
// cut is hard.
precision mediump float;
uniform samplerExternalOES texSamplerOES;
uniform float fade;
uniform vec3 chromaColor;
uniform float chromaColorTolerance;
uniform float chromaEdge0;
uniform float chromaEdge1;
varying vec2 texCoord;

void main()
{
    vec4 color = texture2D(texSamplerOES, texCoord);
    vec3 key = max(chromaColor.r, max(chromaColor.g, chromaColor.b)) > 1.0 ? chromaColor / 255.0 : chromaColor;
    float tolerance = chromaColorTolerance > 1.0 ? chromaColorTolerance / 100.0 : chromaColorTolerance;
    float cut = distance(color.rgb, key) / sqrt(3.0) - tolerance;
    float alpha = 0.0;
    if (cut > 0.0) {
        alpha = chromaEdge1 > chromaEdge0 ? smoothstep(chromaEdge0, chromaEdge1, cut) : 1.0;
    }
    gl_FragColor = vec4(color.rgb, color.a * alpha * fade);
}
