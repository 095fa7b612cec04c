// Vertex shader of the video programs: positions the target quad and passes texture coordinates.
attribute vec4 vertexPosition;
attribute vec2 vertexTexCoord;
uniform mat4 modelViewProjectionMatrix;
varying vec2 texCoord;

void main()
{
    gl_Position = modelViewProjectionMatrix * vertexPosition;
    texCoord = vertexTexCoord;
}
