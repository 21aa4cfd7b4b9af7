package io.github.vallevex.composeentity_ksp.daemons

import kotlin.reflect.KClass

/**
 * The UI class name is the entity's qualified name plus "UI", e.g. a.b.Car becomes a.b.CarUI. That
 * class needs a no-argument constructor.
 */
fun createUIInstance(entityClass: KClass<*>): Any? {
    // Получаем fully qualified имя UI-класса
    val uiClassName = "${entityClass.qualifiedName}UI"
    // Any lookup or construction failure prints the stack trace and returns null.
    return try {
        // Получаем класс UI через Reflection
        val uiClazz = Class.forName(uiClassName)
        // Получаем конструктор без аргументов и создаём экземпляр
        uiClazz.getDeclaredConstructor().newInstance()
    } catch (e: Exception) {

        e.printStackTrace()
        null
    }
}
