/*
 * Reads Java modifier facts from the raw java.lang.reflect bit mask that an implementer supplies
 * through modifiers. The abstract, static and final flags each test a single bit. Visibility
 * checks public, then private, then protected, and maps the first match to the library's
 * Visibility values.
 */
package kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure

import java.lang.reflect.Modifier

import kotlin.reflect.jvm.internal.impl.descriptors.Visibilities
import kotlin.reflect.jvm.internal.impl.descriptors.Visibility
import kotlin.reflect.jvm.internal.impl.descriptors.java.JavaVisibilities
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaModifierListOwner

interface ReflectJavaModifierListOwner : JavaModifierListOwner {
    val modifiers: Int

    override val isAbstract: Boolean
        get() = Modifier.isAbstract(this.modifiers)

    override val isStatic: Boolean
        get() = Modifier.isStatic(this.modifiers)

    override val isFinal: Boolean
        get() = Modifier.isFinal(this.modifiers)

    override val visibility: Visibility
        get() {
            val modifiers = this.modifiers
            return if (Modifier.isPublic(modifiers)) {
                Visibilities.Public as Visibility
            } else
            if (Modifier.isPrivate(modifiers)) {
                Visibilities.Private as Visibility
            } else
            if (Modifier.isProtected(modifiers)) {
                // Protected members are split on the static bit: static ones get
                // ProtectedStaticVisibility and the rest ProtectedAndPackage, since Java protected
                // also grants package access.
                if (Modifier.isStatic(modifiers)) {
                    JavaVisibilities.ProtectedStaticVisibility
                } else {
                    JavaVisibilities.ProtectedAndPackage
                }
            } else {
                // Having no public, private or protected bit, for example a mask of 0, means
                // Java's default package-private access.
                JavaVisibilities.PackageVisibility
            }
        }
}
