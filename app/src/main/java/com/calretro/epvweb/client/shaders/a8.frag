// Text: the pen colour through the font texture's alpha.
precision mediump float;
uniform sampler2D myTexture;
uniform vec4 penCol;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  gl_FragColor = vec4(penCol.rgb, penCol.a * globalAlpha * texture2D(myTexture, v_texcoord).a);
}
