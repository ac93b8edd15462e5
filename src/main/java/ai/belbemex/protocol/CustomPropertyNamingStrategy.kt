/*
 * Jackson naming strategy that keeps the full name of boolean getters starting with "is", so a
 * getter isActive is written as "isActive" rather than "active"; every other getter keeps
 * Jackson's default name.
 */
package ai.belbemex.protocol

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.cfg.MapperConfig
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod

object CustomPropertyNamingStrategy : PropertyNamingStrategy() {
    override fun nameForGetterMethod(config: MapperConfig<*>, method: AnnotatedMethod, defaultName: String): String {
        // Both the boxed Boolean class and the primitive boolean type are checked, because Kotlin
        // Boolean? and Boolean getters compile to these two different return types.
        if (method.hasReturnType() &&
                (method.rawReturnType == java.lang.Boolean::class.java
                 || method.rawReturnType == java.lang.Boolean.TYPE) && method.name.startsWith("is")) {
            return method.name
        }
        return super.nameForGetterMethod(config, method, defaultName)
    }
}
