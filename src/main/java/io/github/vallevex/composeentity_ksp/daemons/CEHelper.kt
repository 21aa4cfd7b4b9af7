package io.github.vallevex.composeentity_ksp.daemons

import kotlin.reflect.KMutableProperty
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * sourceEntity1 wins: its non-null values are written first and recorded, and sourceEntity2 only
 * fills fields that sourceEntity1 left null. A null from either source never overwrites the
 * target.
 */
fun mergeEntities(sourceEntity1: Any, sourceEntity2: Any? = null, targetEntity: Any) {
    val updatedFields = mutableSetOf<String>()

    // Об'єднуємо поля з sourceEntity1 у targetEntity
    copyFields(sourceEntity1, updatedFields,sourceEntity1,  targetEntity)

    // Об'єднуємо поля з sourceEntity2, не перезаписуючи вже оновлені поля
    if (sourceEntity2 != null) {
        // sourceEntity1 is passed as the root, so no fields are recorded in this pass;
        // updatedFields is used only as the skip list.
        copyFields(sourceEntity1,updatedFields,sourceEntity2, targetEntity, updatedFields)
    }
}

/**
 * Every property ends up non-null in the map, so a null becomes 0 even for non-numeric fields. A
 * property whose getter throws is printed and left out of the map.
 */
fun copyPropertiesToMap(sourceEntity: Any): Map<String, Any> {
    val resultMap = mutableMapOf<String, Any>()

    sourceEntity::class.memberProperties.forEach { sourceProperty ->
        try {
            sourceProperty.isAccessible = true

            // Використовуємо getter для доступу до значення поля
            val value = sourceProperty.getter.call(sourceEntity) ?: 0

            // Значення null замінюється на 0 перед додаванням до мапи
            resultMap[sourceProperty.name] = value

        } catch (e: Exception) {
            println("Помилка під час доступу до поля '${sourceProperty.name}': ${e.message}")
        }
    }
    return resultMap
}


private fun copyFields(
    rootEntity: Any,
    updatedFields: MutableSet<String>,
    sourceEntity: Any,
    targetEntity: Any,
    skipFields: Set<String> = setOf() // Поля, які вже були оновлені
) {
    // Properties are matched by name only. A source value of the wrong type makes the setter
    // throw, and that field is printed and skipped.
    val sourceProperties = sourceEntity::class.memberProperties
    val targetProperties = targetEntity::class.memberProperties

    sourceProperties.forEach { sourceProperty ->
        val targetProperty = targetProperties.find { it.name == sourceProperty.name }

        // Read-only target properties are ignored, even when the names match.
        if (targetProperty != null && targetProperty is KMutableProperty<*>) {
            try {
                // Пропускаємо поля, які вже були оновлені, якщо це не перший виклик (для sourceEntity2)
                if (sourceProperty.name in skipFields) return@forEach

                // Робимо рефлексивні доступи доступними
                sourceProperty.isAccessible = true
                targetProperty.isAccessible = true

                // Отримуємо значення поля з sourceEntity через рефлексію
                val value = sourceProperty.getter.call(sourceEntity)

                // Якщо значення не null, встановлюємо його до targetEntity
                if (value != null) {
                    targetProperty.setter.call(targetEntity, value)

                    // Позначаємо поле як оновлене, якщо це sourceEntity1
                    if (sourceEntity === rootEntity) {
                        updatedFields.add(sourceProperty.name)
                    }
                }
            } catch (e: Exception) {
                println("Помилка під час копіювання поля '${sourceProperty.name}': ${e.message}")
            }
        }
    }
}
