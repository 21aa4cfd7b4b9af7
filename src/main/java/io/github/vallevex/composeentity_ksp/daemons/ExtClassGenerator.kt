/*
 * Builds KotlinPoet specs for data classes named "<Entity>Ext". Each wraps the entity in a `link`
 * property and adds one nullable property per field whose FormFieldCE has related = true.
 * generateExtDataClass targets Room: link gets @Embedded and each related property gets @Relation.
 * It resolves the related package through EntityTableNames and appends a RelatedField to the
 * entity's registry entry. generateFreeExtDataClass builds the same shape without Room annotations
 * or the registry, taking the package from the related class's qualified name. Both pass link to a
 * superclass parameterized by the entity type.
 */
package io.github.vallevex.composeentity_ksp.daemons

import com.google.devtools.ksp.getAnnotationsByType
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec

import io.github.vallevex.composeentity_ksp.base.FormFieldCE
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames

/**
 * Throws IllegalStateException when a related field lacks relatedEntityClass or its class is not
 * in EntityTableNames. Each call appends RelatedField records, so calling twice for one entity
 * adds them twice.
 */
fun generateExtDataClass(
    entityClass: KSClassDeclaration,
    environment: SymbolProcessorEnvironment,
    superclassPackage: String,
    superclass: String
): TypeSpec {

    val logger = environment.logger
    val entityName = entityClass.simpleName.asString()
    val extClassName = "${entityName}Ext"
    // getAllProperties includes inherited properties, so related fields declared in supertypes
    // also produce properties.
    val fields = entityClass.getAllProperties()

    val constructorBuilder = FunSpec.constructorBuilder()
        .addParameter("link", ClassName(entityClass.packageName.asString(), entityName))

    // OVERRIDE requires the superclass to declare an overridable `link`. @Embedded makes Room read
    // the entity's columns straight into the Ext row.
    val linkProperty = PropertySpec.builder("link", ClassName(entityClass.packageName.asString(), entityName))
        .initializer("link")
        .addModifiers(KModifier.OVERRIDE)
        .mutable()
        .addAnnotation(
            AnnotationSpec.builder(
                ClassName(
                    "androidx.room",
                    "Embedded"
                )
            ).build()
        )
        .build()

    val relatedProperties = fields.mapNotNull { field ->
        val annotation = field.getAnnotationsByType(FormFieldCE::class).firstOrNull() // Отримуємо анотацію

        if (annotation?.related == true) {
            val relatedFieldName = field.simpleName.asString()
            val formFieldAnnotation = field.annotations
                .firstOrNull { it.shortName.asString() == "FormFieldCE" }
            val relatedEntityClass = formFieldAnnotation?.arguments
                ?.find { it.name?.asString() == "relatedEntityClass" }
                ?.value

            // The name comes from the argument value's toString(), and only the segment after the
            // last dot is used below.
            val relatedEntityQualifiedName = relatedEntityClass?.toString() ?: throw IllegalStateException(
                "Missing relatedEntityClass in @FormFieldCE for related field '$relatedFieldName'. Please specify 'relatedEntityClass' when 'related = true'."
            )

            // The class name is the part after the last dot, so "a.b.Customer" gives "Customer".
            val relatedEntityClassName = relatedEntityQualifiedName.substringAfterLast('.')

            // Throws if the class is unregistered or its entry has a null entityPackageName.
            val relatedEntityType = EntityTableNames.getByClassName(relatedEntityClassName)?.let {
                it.entityPackageName?.let { packageName ->
                    ClassName(
                        packageName,
                        relatedEntityClassName
                    )
                }
            } ?: throw IllegalStateException(
                "Class '$relatedEntityClassName' not found in EntityTableNames. Ensure it is correctly registered."
            )

            // Uses extName when set, otherwise the field name without a trailing "Id":
            // "customerId" gives "customer", while "owner" stays "owner".
            val entityRelatedPropertyName: String = if (annotation.extName.isEmpty()) {
                relatedFieldName.removeSuffix("Id")
            } else {
                annotation.extName
            }

            celog(
                logger,
                "+F+I+E+L+D+ Entity: $entityName [relatedEntityQualifiedName=$relatedEntityQualifiedName, relatedEntityType=(${relatedEntityType.packageName}, ${relatedEntityType.simpleName})]"
            )

            //Додаємо до EntityDescriber.relatedFields
            EntityTableNames.getByClassName(entityName)?.let{ entityItem -> entityItem.relatedFields.add(
                RelatedField(
                    relatedEntityQualifiedName,
                    relatedEntityType.packageName,
                    relatedEntityType.simpleName,
                    relatedFieldName,
                    entityRelatedPropertyName,
                    "SELECT"
                )
            )}

            // Nullable var starting at null. @Relation joins parentColumn, this entity's field
            // such as "customerId", to the related entity's column named by entityColumn.
            PropertySpec.builder(entityRelatedPropertyName, relatedEntityType.copy(nullable = true))
                .initializer("null")
                .addAnnotation(
                    AnnotationSpec.builder(ClassName("androidx.room", "Relation"))
                        .addMember("parentColumn = %S", relatedFieldName)
                        .addMember("entityColumn = %S", annotation.entityColumn)
                        .build()
                )
                .mutable(true)
                .build()

        } else null
    }.toList()

    // KotlinPoet merges `link` with the constructor parameter of the same name, so it is the only
    // constructor property. The related properties live in the class body, so the data class's
    // equals, hashCode and copy cover link alone.
    val extClass = TypeSpec.classBuilder(extClassName)
        .addModifiers(KModifier.DATA)
        .primaryConstructor(constructorBuilder.build())
        .addProperty(linkProperty)
        .addProperties(relatedProperties)
        .superclass(
                ClassName(
                    superclassPackage,
                    superclass
                ).parameterizedBy(ClassName(entityClass.packageName.asString(), entityName))
        )
        .addSuperclassConstructorParameter("link")
        .build()

    return extClass
}

fun generateFreeExtDataClass(
    entityClass: KSClassDeclaration,
    environment: SymbolProcessorEnvironment,
    superclassPackage: String,
    superclass: String
): TypeSpec {
    val logger = environment.logger
    val entityName = entityClass.simpleName.asString()
    val extClassName = "${entityName}Ext"
    val fields = entityClass.getAllProperties()

    // Constructor
    val constructorBuilder = FunSpec.constructorBuilder()
        .addParameter("link", ClassName(entityClass.packageName.asString(), entityName))

    // Main property
    val linkProperty = PropertySpec.builder(
        "link", ClassName(entityClass.packageName.asString(), entityName)
    )
        .initializer("link")
        .addModifiers(KModifier.OVERRIDE)
        .mutable()
        .build()

    // Related properties
    val relatedProperties = fields.mapNotNull { field ->
        val annotation = field.getAnnotationsByType(FormFieldCE::class).firstOrNull()

        if (annotation?.related == true) {
            val relatedFieldName = field.simpleName.asString()
            val relatedEntityClass = field.annotations
                .firstOrNull { it.shortName.asString() == "FormFieldCE" }
                ?.arguments
                ?.find { it.name?.asString() == "relatedEntityClass" }
                ?.value

            // Reads the value as a KSType and uses its declaration's qualified name. It throws
            // when the argument is absent, not a KSType or has no qualified name.
            val relatedEntityQualifiedName = (relatedEntityClass as? KSType)?.declaration?.qualifiedName?.asString()
                ?: throw IllegalStateException(
                    "Missing relatedEntityClass in @FormFieldCE for related field '$relatedFieldName'. Please specify 'relatedEntityClass' when 'related = true'."
                )


            // "com.shop.Customer" splits into package "com.shop" and class "Customer". With no
            // dot, substringBeforeLast returns the whole string, so package and class would be the
            // same name.
            val relatedEntityPackageName = relatedEntityQualifiedName.substringBeforeLast('.')
            val relatedEntityClassName = relatedEntityQualifiedName.substringAfterLast('.')

            // The package is taken directly from the class's qualified name.
            val relatedEntityType = ClassName(
                relatedEntityPackageName,
                relatedEntityClassName
            )

            // Same naming rule as the Room variant: extName, else the field name minus "Id".
            val entityPropertyName: String = if (annotation.extName.isEmpty()) {
                relatedFieldName.removeSuffix("Id")
            } else {
                annotation.extName
            }

            celog(
                logger,
                "+F+I+E+L+D+ FreeObject: $entityName [" +
                        "relatedEntityQualifiedName=$relatedEntityQualifiedName, " +
                        "relatedEntityType=(${relatedEntityType.packageName}, ${relatedEntityType.simpleName})" +
                        "]"
            )


            // Carries no @Relation, so nothing in the generated class fills it and it stays null
            // until set from outside.
            PropertySpec.builder(entityPropertyName, relatedEntityType.copy(nullable = true))
                .initializer("null")
                .mutable(true)
                .build()
        } else null
    }.toList()

    // Ext-class
    val extClass = TypeSpec.classBuilder(extClassName)
        .addModifiers(KModifier.DATA)
        .primaryConstructor(constructorBuilder.build())
        .addProperty(linkProperty)
        .addProperties(relatedProperties)
        .superclass(
            ClassName(
                superclassPackage,
                superclass
            ).parameterizedBy(ClassName(entityClass.packageName.asString(), entityName))
        )
        .addSuperclassConstructorParameter("link")
        .build()

    return extClass
}
