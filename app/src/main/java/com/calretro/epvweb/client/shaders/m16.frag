// 16-bit monochrome: low byte in luminance, high byte in alpha; cWL is (window, level) over 0..65535 as 0..1.
precision highp float;
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  vec4 t = texture2D(myTexture, v_texcoord);
  float v = (t.r * 255.0 + t.a * 65280.0) / 65535.0;
  float g = clamp((v - cWL.y) / cWL.x + 0.5, 0.0, 1.0);
  gl_FragColor = vec4(g, g, g, globalAlpha);
}
