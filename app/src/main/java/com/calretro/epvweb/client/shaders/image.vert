// Image blocks: a unit square mapped to world space, then to the projection; texture
// coordinates from the block's units-to-texture matrix.
attribute vec3 a_position;
attribute vec2 a_texcoord;
uniform mat4 mUnitsToWorld;
uniform mat4 mUnitsToTex;
uniform mat4 mWorldToProjected;
varying vec2 v_texcoord;
void main() {
  vec4 p = vec4(a_position, 1.0);
  v_texcoord = (p * mUnitsToTex).xy;
  gl_Position = (p * mUnitsToWorld) * mWorldToProjected;
}
