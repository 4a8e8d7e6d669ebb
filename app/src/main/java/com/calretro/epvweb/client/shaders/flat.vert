// Overlays, text and pictures: positions through one transform.
attribute vec3 a_position;
attribute vec2 a_texcoord;
uniform mat4 mTransform;
varying vec2 v_texcoord;
void main() {
  v_texcoord = a_texcoord;
  gl_Position = vec4(a_position, 1.0) * mTransform;
}
