/*
 * Builds Kotlin source text that registers form field describers for one entity class while KSP
 * processing runs. generate walks the properties that carry FormFieldCE with render set and picks
 * one of three builders by the annotation's type: SELECT, COMPOSABLE, or any other value. It sorts
 * the snippets by positionOnForm and joins them. Each builder writes either into
 * viewModel.fieldDescriptions or, for filter-wrapped fields, into a local filterFields map, so
 * generate also emits that map and a loop that moves its entries into the form. When the entity is
 * registered in EntityTableNames, generate also appends a FormFieldDescriberCE for each rendered
 * field to that entity.
 */
package io.github.vallevex.composeentity_ksp.daemons

import com.google.devtools.ksp.getAnnotationsByType
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.squareup.kotlinpoet.CodeBlock

import io.github.vallevex.composeentity_ksp.base.FormFieldCE
import io.github.vallevex.composeentity_ksp.entity.EntityDescriber
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames
import io.github.vallevex.composeentity_ksp.entity.generateEmptyEntityInitializer

object FieldDescriberGenerator {

    /**
     * Генерує блок з описом усіх полів форми для сутності з анотацією @FormFieldCE
     */
    fun generate(entityClass: KSClassDeclaration, environment: SymbolProcessorEnvironment, showConditionsField:Boolean=false): String {
        val logger: KSPLogger = environment.logger

        // The simple name, not the qualified one, is the key for the EntityTableNames lookup.
        val entityName = entityClass.simpleName.asString()
        // getAllProperties also yields inherited properties, so annotated fields of a superclass
        // get snippets too.
        val properties: Sequence<KSPropertyDeclaration> = entityClass.getAllProperties()

        // Null when the entity is not registered. Snippets are still generated, but no describers
        // are recorded and a log line is written per field.
        val currEntity: EntityDescriber? = EntityTableNames.getByClassName(entityName)

        // number of fields wrapped in a filter
        var filterCounter=0
        // The sequence is lazy, so the lambda, and with it filterCounter and the registry updates,
        // only runs when toList is reached. That happens before filterCounter is read below.
        val fields = properties
            .mapNotNull { property ->
                val ann = property.getAnnotationsByType(FormFieldCE::class).firstOrNull()

                // Dropped properties produce no snippet, no describer and no filter count.
                if (ann == null || !ann.render) return@mapNotNull null

                // A count above zero later makes generate emit the filterFields map and the loop
                // that consumes it.
                if (ann.wrapInFilter){
                    filterCounter++
                    celog(logger,"... $filterCounter). Wrapped in filter field [${property.simpleName.asString()}]")
                }

                // Compared as a plain string. Any value other than SELECT or COMPOSABLE is pasted
                // into FieldType.$typeOfField, so it must name a constant there.
                val typeOfField = ann.type
                    //headers for describe the field reflects
                val fieldName = property.simpleName.asString()

                // A blank label falls back to the property name. A leading "@@" turns the rest
                // into a string resource id, so "@@title" becomes stringResource(id =
                // R.string.title); any other text is emitted as an escaped string literal.
                var label = ann.label.ifBlank { fieldName }
                if(label.startsWith("@@")){
                    label =  "androidx.compose.ui.res.stringResource(id = R.string.${label.drop(2)})"
                }else{
                    label = CodeBlock.of("%S", label).toString()
                }
                // Uses the same rules as the label, but a blank placeholder falls back to the
                // property name, not to the label.
                var placeHolder = ann.placeHolder.ifBlank { fieldName }
                if(placeHolder.startsWith("@@")){
                    placeHolder =  "androidx.compose.ui.res.stringResource(id = R.string.${placeHolder.drop(2)})"
                }else{
                    placeHolder = CodeBlock.of("%S", placeHolder).toString()
                }


                var currField=""
                // SELECT fields need the related entity's package, simple name and an
                // empty-instance expression for the generated select field.
                if (typeOfField=="SELECT"){
                    // The related class is read from the raw KSAnnotation argument as a KSType,
                    // not through the ann instance.
                    val fieldAnnotation = property.annotations.firstOrNull { it.shortName.asString() == "FormFieldCE" }
                    val relatedType = fieldAnnotation?.arguments?.firstOrNull { it.name?.asString() == "relatedEntityClass" }
                        ?.value as? KSType
                    // Empty when the argument is absent or not a type. For example,
                    // "com.app.data.Unit" splits into package "com.app.data" and name "Unit".
                    val entityClassName = relatedType?.declaration?.qualifiedName?.asString() ?: ""

                    var relatedPackage = entityClassName.substringBeforeLast('.')
                    var relatedEntityName = entityClassName.substringAfterLast('.')

                    // The package registered for the related entity wins over the package taken
                    // from the annotation. When the entity is unknown, the default entity
                    // expression is built from the related class itself.
                    var relatedEntity=EntityTableNames.getByClassName(relatedEntityName)
                    relatedPackage = relatedEntity?.entityPackageName ?: relatedPackage
                    var defaultEntity = relatedEntity?.emptyEntity
                        ?: (relatedType?.declaration as? KSClassDeclaration)?.let { generateEmptyEntityInitializer(it, environment) } ?: ""
                    currField= getSelectDescribeField(fieldName,
                                                label,
                                                placeHolder,
                                                relatedPackage,
                                                relatedEntityName,
                                                defaultEntity,
                                                ann
                                                )
                } else{
                    // COMPOSABLE fields delegate rendering to a user-named composable function.
                    if(typeOfField=="COMPOSABLE"){
                        currField = getCustomComposableField(fieldName,
                            typeOfField,
                            label,
                            placeHolder,
                            ann,)
                    }else{
                        // Every other type becomes a CommonDescribeField.
                        currField = generateCommonField(fieldName,
                            typeOfField,
                            label, placeHolder,
                            ann)
                    }
                }

                if (currEntity!=null) {
                    // The describer record is registered on the entity found by class name, so a
                    // later lookup of that entity sees every rendered field, including
                    // filter-wrapped ones.
                    val fieldDescriber=FormFieldDescriberCE(parent=currEntity, name = fieldName)

                    // This runs before entityColumn is assigned, so the column always ends up
                    // equal to the property name, whatever the merge set.
                    mergeEntities(ann, null, fieldDescriber)
                    fieldDescriber.entityColumn=fieldDescriber.name
                    // This mutates the shared registry entry, which other generators reading
                    // EntityTableNames will see.
                    currEntity.fields.add(fieldDescriber)

                }else{
                    celog(logger,"FIELD GENERATE === currEntity=null WHEN $entityName")
                }

                //add row with position on form to separate map and sort with him
                ann.positionOnForm to currField
            }
            .sortedBy { it.first }
            .map { it.second }
            .toList()


        var logs=""
        // Only entities with movements get this tail. It emits an init() call and logs the sizes
        // of accumMoves and infoMoves, which must exist where the code is pasted.
        if (currEntity!=null && currEntity.hasMovements) {
            logs ="\n\n//----------------------------------------\ninit()\nandroid.util.Log.d(\"DOC_MOVES\",\"accumMoves.size = \${accumMoves.registers.size}\")\nandroid.util.Log.d(\"DOC_MOVES\",\"infoMoves.size = \${infoMoves.registers.size}\")\n"
        }

    var filterMap=""
    var adderFilter=""
        var conditionsField=""
        // Read here, after toList has forced the sequence, so the count is complete.
        celog(logger,"... Wrapped in filter = "+filterCounter)
        if (filterCounter>0){
            // Declared first in the output, so the field snippets that follow can assign into it.
            filterMap="""
                  var filterFields= mutableMapOf<String, _BaseDescribeFormElement>()
                """.trimIndent()
            // Appended after all field snippets, so filterFields is full when the loop runs. Each
            // entry is wrapped in a ConditionField with state false and Equals(0), copies the
            // wrapped field's labels and render flags, and is stored under the same name in
            // fieldDescriptions.
            adderFilter="""       //add wrapped in a filter fields to form
        for ((name,value) in filterFields){
            var curr = io.github.vallevex.composeentity.daemons.ConditionField(
                state = false,
                condition = io.github.vallevex.composeentity.daemons.FilterOperation.Equals(0),
                field = value,//це поле що загортається в фільтр
                fieldName = value.fieldName,
                fieldType = io.github.vallevex.composeentity.daemons.FieldType.FILTER,
                label=value.label,
                placeholder = value.placeholder,
                options = value.options,
                optionsExt = value.optionsExt,
                renderInAddEdit = value.renderInAddEdit,
                renderInList=value.renderInList,
                renderInView = value.renderInView
            )
            viewModel.fieldDescriptions[name] =  curr as _BaseDescribeFormElement
        }"""

            // The extra "conditions" text field is emitted only when filters exist as well as the
            // flag. It is hidden in add/edit forms.
            if (showConditionsField){
                conditionsField= "\nviewModel.fieldDescriptions[\"conditions\"] = io.github.vallevex.composeentity.daemons.CommonDescribeField(\n    fieldName=\"conditions\",\n    fieldType = io.github.vallevex.composeentity.daemons.FieldType.TEXT,\n    label = \"Conditions\",\n    placeholder = \"Conditions\"\n) as _BaseDescribeFormElement\nviewModel.fieldDescriptions[\"conditions\"]?.renderInAddEdit=false  \n "
            }
        }

        // Output order is map declaration, sorted field snippets, filter loop, conditions field,
        // then the movements tail.
        return filterMap+"\n"+  fields.joinToString(separator = "\n") { it } +adderFilter+conditionsField + logs
    }

    /**
     * Генерація CustomComposableField
     */
    private fun getCustomComposableField(
        fieldName: String,
        typeOfField: String,
        label: String,
        placeHolder: String,
        formFieldCE: FormFieldCE,
    ): String {
        // Filter-wrapped fields go into filterFields instead of straight into the form. The loop
        // emitted by generate moves them later.
        var beginOf= """viewModel.fieldDescriptions["$fieldName"] ="""
        if (formFieldCE.wrapInFilter){
            beginOf= """filterFields["$fieldName"]="""
        }
        // The generated content lambda calls the function named by customComposable with
        // (viewModel, formType). For example, "PriceEditor" yields PriceEditor
        // (viewModel,formType).
        var answer =
            """
        //** $fieldName
              ${beginOf}
            io.github.vallevex.composeentity.daemons.CustomField(
                fieldName = "$fieldName",
                fieldType = io.github.vallevex.composeentity.daemons.FieldType.$typeOfField,
                label = $label,
                placeholder = $placeHolder,
                viewModel = viewModel,
                renderInAddEdit = ${formFieldCE.renderInAddEdit},
                renderInView = ${formFieldCE.renderInView},
                renderInList=${formFieldCE.renderInList},
                content = {viewModel, formType -> ${formFieldCE.customComposable} (viewModel,formType)}
            ) as _BaseDescribeFormElement      
        """.trimIndent()
        return answer
    }

    /**
     * Генерація CommonDescribeField
     */
    fun generateCommonField(fieldName: String,
                      typeOfField: String,
                      label: String,
                      placeHolder: String,
                      formFieldCE: FormFieldCE
                      ): String{
        // An empty handler name gives a no-op lambda. For example, onChange "onNameChanged" yields
        // {currVal->onNameChanged (currVal,viewModel,this) }.
        val onChange = if (formFieldCE.onChange=="" ) "{}" else "{currVal->${formFieldCE.onChange} (currVal,viewModel,this) }"
        val onEndEditing = if (formFieldCE.onEndEditing=="" ) "{}" else "{currVal->${formFieldCE.onEndEditing} (currVal,viewModel,this) }"
        // The condition names a validator class built with no arguments. For example, "NotEmpty"
        // yields addFieldValidator("name",NotEmpty()). trimMargin strips the leading bars.
        val condition = if (formFieldCE.condition=="") "" else """
                |// -- condition --
                |viewModel.formValidator.addFieldValidator("$fieldName",${formFieldCE.condition}())
                |  """.trimMargin()
        var beginOf= """viewModel.fieldDescriptions["$fieldName"] ="""
        if (formFieldCE.wrapInFilter){
            beginOf= """filterFields["$fieldName"]="""
        }

        // Each snippet ends with a dashed separator line, so the joined fields stay readable in
        // the generated source.
        return """
        //** $fieldName
        ${beginOf}
            io.github.vallevex.composeentity.daemons.CommonDescribeField(
                fieldName = "$fieldName",
                fieldType = io.github.vallevex.composeentity.daemons.FieldType.$typeOfField,
                label = $label,
                placeholder = $placeHolder,
                useForSort = ${formFieldCE.useForOrder},
                renderInAddEdit = ${formFieldCE.renderInAddEdit},
                renderInView = ${formFieldCE.renderInView},
                renderInList=${formFieldCE.renderInList},
                onChange = $onChange,
                onEndEditing = $onEndEditing
            ) as _BaseDescribeFormElement
    """.trimIndent() + condition + """
//--------------------------
"""
}

    /**
     * Генерує блок для відображення select-поля (dropdown).
     *
     * @param fieldName системна назва поля
     * @param label відображуваний лейбл
     * @param placeHolder плейсхолдер (підказка)
     * @param relatedPackage імʼя пакету, в якому знаходиться пов'язана сутність
     * @param relatedEntityName назва пов'язаної сутності (без пакету)
     */
    fun getSelectDescribeField(
        fieldName: String,
        label: String,
        placeHolder: String,
        relatedPackage: String,
        relatedEntityName: String,
        defaultEntity:String,
        formFieldCE: FormFieldCE

    ): String {

        // Відрізаємо останні два символи (суфікс "Id") для короткого імені поля
        val shortFieldName = fieldName.dropLast(2)
        // For example, package "com.app.data", entity "Unit" and field "unitId" give
        // com.app.data.Unit, com.app.data.UnitExt, unitViewModel and the local val unitField.
        val entityClass = "$relatedPackage.$relatedEntityName"
        val entityExtClass = "$relatedPackage.$relatedEntityName" + "Ext"
        // The related view model is expected as a property on AppGlobalCE named after the entity
        // with a lowercase first letter.
        val viewModelName = relatedEntityName.replaceFirstChar { it.lowercase() } + "ViewModel"
        val fieldVarName = "${shortFieldName}Field"

        // Unlike onEndEditing, the onChange handler receives the value cast to the related
        // entity's simple name, which must resolve in the generated file.
        val onChange = if (formFieldCE.onChange=="" ) "{}" else "{currVal->${formFieldCE.onChange} (currVal as $relatedEntityName,viewModel,this) }"
        val onEndEditing = if (formFieldCE.onEndEditing=="" ) "{}" else "{currVal->${formFieldCE.onEndEditing} (currVal,viewModel,this) }"

                val condition = if (formFieldCE.condition=="") "" else """
                |// -- condition --
                |viewModel.formValidator.addFieldValidator("${fieldName}",${formFieldCE.condition}())
                |  """.trimMargin()

        // Registration comes after the val declaration and is keyed by the field's own fieldName,
        // which equals fieldName here.
        var endOf= """viewModel.fieldDescriptions[${fieldVarName}.fieldName] = $fieldVarName as _BaseDescribeFormElement"""
        if (formFieldCE.wrapInFilter){
            endOf= """filterFields[${fieldVarName}.fieldName]=$fieldVarName"""
        }
        // extName is set to the name without its last two characters, after construction and
        // before the field is registered.
        return """
        // $shortFieldName 
        val $fieldVarName =
            io.github.vallevex.composeentity.daemons.CommonDescribeSelectField<$entityClass, $entityExtClass, io.github.vallevex.composeentity.daemons.BaseFormVM<$entityClass, $entityExtClass>>(
                fieldName = "$fieldName",
                fieldType = io.github.vallevex.composeentity.daemons.FieldType.SELECT,
                label = $label,
                placeholder = $placeHolder,
                emptyEntity = $defaultEntity,
                useForSort = ${formFieldCE.useForOrder},
                renderInAddEdit = ${formFieldCE.renderInAddEdit},
                renderInView = ${formFieldCE.renderInView},
                renderInList=${formFieldCE.renderInList},
                onChange = $onChange,
                onEndEditing = $onEndEditing,
                viewModel = io.github.vallevex.composeentity_ksp.AppGlobalCE.$viewModelName
            )
        ${fieldVarName}.extName = "$shortFieldName"
        $endOf
    """.trimIndent() + condition +"""
//--------------------------
"""
    }

}
