/*
 * Wraps a reflective member with its parameter and return types and an array-based call;
 * checkArgumentCount throws IllegalArgumentException when the argument array's length differs from
 * parameterTypes.
 */
package app.reflect

import java.lang.reflect.Member
import java.lang.reflect.Type

interface Callable<M : Member> {
    val member: M
    val parameterTypes: List<Type>
    val returnType: Type
    fun call(args: Array<Any?>): Any?

    object ArgumentChecks {
        /**
         * Check whether the method has the correct number of arguments passed.
         */
        fun <M : Member> checkArgumentCount(d: Callable<out M>, args: Array<Any?>) {
            // Only the lengths are compared, not the argument types.
            if (d.parameterTypes.size != args.size) {
                throw IllegalArgumentException(
                    "Callable expects ${d.parameterTypes.size} arguments, but ${args.size} were provided."
                )
            }
        }
    }
}
