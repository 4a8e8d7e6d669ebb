// RGB colour with window/level on each channel.
precision mediump float;
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  vec3 c = texture2D(myTexture, v_texcoord).rgb;
  gl_FragColor = vec4(clamp((c - cWL.y) / cWL.x + 0.5, 0.0, 1.0), globalAlpha);
}
