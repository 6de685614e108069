// Stands in for the host's link delete policies; removal always clears links to a removed entity.
package kotlinx.dnq.link

enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }
