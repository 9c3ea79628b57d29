// Stand-in for React Native's ReleaseLevel.
package U4

enum class d_2 { EXPERIMENTAL, CANARY, STABLE }
