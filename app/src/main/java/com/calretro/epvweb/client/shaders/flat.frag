// Lines and areas in the pen colour.
precision mediump float;
uniform vec4 penCol;
uniform float globalAlpha;
void main() {
  gl_FragColor = vec4(penCol.rgb, penCol.a * globalAlpha);
}
