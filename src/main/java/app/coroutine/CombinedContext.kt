/*
 * Stores a context as a left-leaning chain in which each node holds one element and a left side,
 * which is either another node or a single non-node context at the far end. Lookups walk from this
 * node leftward, so the rightmost match wins. Removal rebuilds only the nodes it must and reuses
 * the rest. Equality and hashing ignore node order, while fold and toString visit elements from
 * the far left up to this node.
 */
package app.coroutine

import app.context.ContextMerge
import java.io.Serializable

/**
 * A context made of one element and the context to its left.
 */
class CombinedContext(
    element: PositionUtils,
    left: ContinuationContext
) : ContinuationContext, Serializable {
    public val left: ContinuationContext
    public val element: PositionUtils

    /**
     * Returns this context without the element stored under the given key.
     * If only the element itself remains, it is returned as is.
     */
    override fun minusKey(key: ContextKey): ContinuationContext {
        val cur = this
        val own = cur.element
        val ownContext : ContinuationContext = own
        val found: PositionUtils? = ownContext.get(key)
        val rest = cur.left
        // If this node's element owns the key, dropping the node means returning its left side as
        // is.
        if (found != null) return rest

        val r: ContinuationContext = rest.minusKey(key)
        val next: ContinuationContext
        // Example: removing B from ((A,B),C) recurses into (A,B), which returns A. A is neither
        // the old left nor EmptyContext, so a new node of C over A results. An unchanged left
        // returns this same node, and an emptied left leaves just the element.
        if (r === rest) {
            next = cur
        } else if (r === EmptyContext) {
            next = own
        } else {
            next = CombinedContext(own, r)
        }
        return next
    }

    override fun equals(other: Any?): Boolean {
        val cur = this
        if (cur === other) return true
        val otherContext = other as? CombinedContext
        if (otherContext == null) return false
        // Compare sizes first, then look up every element of this context in the other
        var that: CombinedContext? = otherContext
        // Both counts start at 2 because the smallest node already holds an element and a non-node
        // left; each further node on the chain adds one, so ((A,B),C) counts 3.
        var const = 2

        while (true) {
            val left = that!!.left
            that = left as? CombinedContext
            if (that == null) break
            const = const + 1
        }
        var main: CombinedContext? = cur
        var bind = 2

        while (true) {
            val left = main!!.left
            main = left as? CombinedContext
            if (main == null) break
            bind = bind + 1
        }
        if (bind != const) return false
        var alpha = cur
        var isOuter : Boolean

        // With equal sizes, the contexts match only if every element of this chain is found under
        // its own key in the other and compares equal; the far-left non-node context is checked
        // the same way.
        while (true) {
            val item = alpha.element
            val get = otherContext.get(item.key)
            val delta = get != item
            if (delta) {
                isOuter = false
                break
            }
            val beta = alpha.left
            val gamma = beta as? CombinedContext
            if (gamma == null) {
                val omega = beta as PositionUtils
                isOuter = otherContext.get(omega.key) == omega
                break
            }
            alpha = gamma
        }
        return isOuter
    }

    override fun <R> fold(initial: R, operation: (R, PositionUtils) -> R): R {
        // The left side is folded first, so the operation sees elements from the far left up to
        // this node's element.
        return operation(left.fold(initial, operation), element)
    }

    override fun get(key: ContextKey): PositionUtils? {
        var cur = this
        while (true) {
            // This node's element is checked before its left side, so the rightmost element with
            // the key wins; the walk loops instead of recursing until a non-node context answers.
            val common = cur.element.get(key)
            if (common != null) return common

            val leftPart = cur.left
            val leftCombined = leftPart as? CombinedContext ?: return leftPart.get(key)
            cur = leftCombined
        }
    }

    override fun plus(context: ContinuationContext): ContinuationContext {
        return ContextMerge.plusDefault(this, context)
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("[")
        val append = fold("", ContextStringFolder(0))
        builder.append(append)
        builder.append(']')
        return builder.toString()
    }

    override fun hashCode(): Int {
        val cur = this
        // Summing keeps the result independent of node order, in line with equals, which compares
        // by key regardless of position.
        return cur.left.hashCode() + cur.element.hashCode()
    }

    init {
        this.left = left
        this.element = element
    }
}
