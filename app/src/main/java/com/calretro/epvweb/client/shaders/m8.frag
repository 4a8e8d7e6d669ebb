// 8-bit monochrome: cWL is (window, level) in texture units.
precision mediump float;
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  float v = texture2D(myTexture, v_texcoord).r;
  float g = clamp((v - cWL.y) / cWL.x + 0.5, 0.0, 1.0);
  gl_FragColor = vec4(g, g, g, globalAlpha);
}
