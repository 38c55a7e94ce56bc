uniform mat4 uMVPMatrix;
uniform float uRotation;
uniform vec2 uScale;
uniform int isFlipHorizontal;
uniform int isFlipVertical;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;

void main() {
    // The quad is scaled to the picture's shape; the picture turns inside it by uRotation degrees
    // clockwise, and the flips mirror the picture's own axes.
    gl_Position = uMVPMatrix * vec4(aPosition.xy * uScale, aPosition.z, 1.0);
    float a = radians(uRotation);
    vec2 t = mat2(cos(a), sin(a), -sin(a), cos(a)) * (aTextureCoord.xy - 0.5) + 0.5;
    if (isFlipHorizontal == 1) t.x = 1.0 - t.x;
    if (isFlipVertical == 1) t.y = 1.0 - t.y;
    vTextureCoord = t;
}
