/*
 * Holds mutable settings for one form field of an entity: its label, placeholder, type, rendering
 * flags, ordering use and link to another entity class.
 */
package io.github.vallevex.composeentity_ksp.daemons

import io.github.vallevex.composeentity_ksp.entity.EntityDescriber
import kotlin.reflect.KClass

/**
 * Only parent and name have no defaults, so every caller must pass them, and type starts as
 * "TEXT".
 */
class FormFieldDescriberCE(
    var related: Boolean = false,
    var extName: String = "",
    var entityColumn: String = "id",
    var render: Boolean = true,
    var label: String = "",
    var placeHolder: String = "",
    var type: String = "TEXT",
    var relatedEntityClass: KClass<*> = Void::class,
    var useForOrder: Boolean = false,
    var renderInAddEdit: Boolean = true,
    var renderInView: Boolean = true,
    var parent: EntityDescriber,
    var name: String
)
