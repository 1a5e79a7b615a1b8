#version 150

uniform sampler2D InSampler;
uniform sampler2D PrevSampler;
uniform float BlendFactor;

in vec2 texCoord;

out vec4 fragColor;

// Mixes the current frame with the previous blended one: the higher BlendFactor, the longer the trail.
void main() {
    vec3 current = texture(InSampler, texCoord).rgb;
    vec3 previous = texture(PrevSampler, texCoord).rgb;
    fragColor = vec4(mix(current, previous, BlendFactor), 1.0);
}
