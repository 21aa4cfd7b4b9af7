/*
 * Builds, at symbol-processing time, the KotlinPoet class "<Entity>UI" for one entity class,
 * driven by the EntityDescriber that EntityTableNames holds for that name. generateUI is the entry
 * point: it sets the shared logger, then emits the viewModel property, any register move lists, an
 * init block and the Composable screen overrides (list, add/edit, view, details, initMe) as code
 * text. The other functions each return one piece of that text or one FunSpec.
 * generateDetailsScreen and generateViewScreen read logger, so generateUI must run before them.
 */
package io.github.vallevex.composeentity_ksp.daemons

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName

import io.github.vallevex.composeentity_ksp.base.GeneratorType
import io.github.vallevex.composeentity_ksp.entity.EntityDescriber
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames

object UIGenerator{

    /**
     * Set on every generateUI call and read by generateDetailsScreen and generateViewScreen, which
     * throw if no generateUI call has run yet.
     */
    lateinit var logger: KSPLogger

    fun generateUI(entityClass: KSClassDeclaration, environment: SymbolProcessorEnvironment, superclassPackage:String, superclass: String, buttonSetClass: String): TypeSpec {
        logger = environment.logger
        val entityName = entityClass.simpleName.asString()
        val entityNameLowerCase = entityName.replaceFirstChar { it.lowercase() }
        val extClassName = "${entityName}UI"

        // Generation stops with an exception when the entity was never registered in
        // EntityTableNames, so every later lookup by this name can rely on a describer.
        val currentEntity: EntityDescriber = EntityTableNames.getByClassName(entityName) ?: throw IllegalStateException("EntityDescriber not found for ${entityName}")
        val viewModelName = "${entityNameLowerCase}ViewModel"

        // A null, blank or "Undefined" label falls back to a title built from the class name, e.g.
        // Invoice gives "The Invoice" and the list title "The Invoice List".
        val formTitle = if (currentEntity.label.isNullOrBlank() || currentEntity.label=="Undefined")
            "The ${entityName}" else currentEntity.label
        val formTitleList = formTitle +" List"

        // For entity Invoice this starts class InvoiceUI with an empty primary constructor, whose
        // viewModel override is initialized from AppGlobalCE.invoiceViewModel cast to _BaseFormVM.
        val b = TypeSpec.classBuilder(extClassName)
            .primaryConstructor(
                FunSpec.constructorBuilder().build()
            )
            .superclass(ClassName(superclassPackage,superclass))
            .addProperty(
                PropertySpec.builder("viewModel", ClassName("io.github.vallevex.composeentity.daemons", "_BaseFormVM"))
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("io.github.vallevex.composeentity_ksp.AppGlobalCE.${viewModelName} as _BaseFormVM")
                    .mutable(false)
                    .build()
            )


        // Move lists and the showMovements override are emitted only for documents that name at
        // least one info, income or expense register.
        if ( currentEntity.generatorType == GeneratorType.Document &&
            (currentEntity.infoRegisters.isNotEmpty() || currentEntity.accumulationRegistersIncome.isNotEmpty() || currentEntity.accumulationRegistersExpense.isNotEmpty())
        ) {
            addMoves(b, currentEntity, environment)

            b.addFunction(
                FunSpec.builder("showMovements")
                    .addModifiers(KModifier.OVERRIDE)
                    .addAnnotation( ClassName("androidx.compose.runtime", "Composable"))
                    .addStatement("super.showMovements()")
                    .build()
            )
        }

        // Added after addMoves, so KotlinPoet places this init block after the infoRegs and regs
        // properties, and their initializers run before it assigns them to accumMoves and
        // infoMoves.
        if (currentEntity.generatorType == GeneratorType.Document){
            b.addInitializerBlock(
                CodeBlock.builder()
                    .addStatement("accumMoves.registers = regs")
                    .addStatement("infoMoves.registers = infoRegs")
                    .addStatement("if (refreshList) {viewModel.filter= io.github.vallevex.composeentity.daemons.Filter()}")
                    .build()
            )
        }else {
            // Non-document classes only reset the view model filter when refreshList is set, and
            // Details classes also call setHatID with 0 and an empty string literal emitted
            // through %S.
            val initBlock = CodeBlock.builder()
                .addStatement("if (refreshList) {viewModel.filter= io.github.vallevex.composeentity.daemons.Filter()}")
            if (currentEntity.generatorType == GeneratorType.Details){
                initBlock.addStatement("(viewModel as io.github.vallevex.composeentity.details.base._DetailsViewModel).setHatID(0, %S)", "")
            }
            b.addInitializerBlock(
            initBlock.build() )
        }
        // The emitted list screen runs initMe first, sets itself as anyUI on the main view model
        // (the safe call skips this when there is none) and passes the list title through %S.
        b.addFunction(
            FunSpec.builder("MainScreenList")
                .addModifiers(KModifier.OVERRIDE)
                .addAnnotation( ClassName("androidx.compose.runtime", "Composable"))
                .addStatement("initMe()")
                .addStatement("io.github.vallevex.composeentity.daemons.GlobalContext.mainViewModel?.anyUI = this")
                .addStatement("io.github.vallevex.composeentity.daemons.RenderMainScreenList(viewModel as io.github.vallevex.composeentity.daemons._SuperTopViewModel, %S, formList, this)", formTitleList)
                .build()
        )

      val s3= addEditScreenTextGenerator(buttonSetClass,entityName)
        b.addFunction(
            FunSpec.builder("AddEditScreen")
                .addModifiers(KModifier.OVERRIDE)
                .addAnnotation( ClassName("androidx.compose.runtime", "Composable"))
                .addParameter("isNew", Boolean::class)
                .addParameter("id", Long::class)


                .addStatement("initMe()")
                .addStatement(s3, formTitle)
                .build()
        )
        // The details-aware choice of ViewScreen body is made in generateViewScreen.
        b.addFunction(generateViewScreen(currentEntity,formTitle))
        b.addFunction(generateDetailsScreen(currentEntity))


        // The IsInitialized guard makes the standard fields and the statement text built by
        // FieldDescriberGenerator run once per view model instance, not on every recomposition
        // that calls initMe.
        b.addFunction(
            FunSpec.builder("initMe")
                .addModifiers(KModifier.OVERRIDE)
                .addAnnotation( ClassName("androidx.compose.runtime", "Composable"))
                .addStatement("if (!viewModel.IsInitialized) {")
                .addStatement("    viewModel.showStandartFields()")
                .addStatement(FieldDescriberGenerator.generate(entityClass, environment))
                .addStatement("    viewModel.IsInitialized = true")
                .addStatement("}")
                .build()
        )
        return b.build()
    }

    // Adds the info and accumulation register move lists of a document to its UI class
    private fun addMoves(
        b: TypeSpec.Builder,
        currentEntity: EntityDescriber,
        environment: SymbolProcessorEnvironment
    ) {
        // Every document with registers gets infoRegs, regs and init(); a kind of register that
        // the document does not name is emitted as an empty listOf().
        val moves = mutableListOf<String>()
        // Each info register becomes one RegMoveElement constructor expression with transaction
        // type INFO.
        currentEntity.infoRegisters.forEach {
            moves.add(generateOneMove("INFO", currentEntity, it))
        }
        // Both move properties share the type List<RegMoveElement>.
        val pt = List::class.asClassName()
            .parameterizedBy((ClassName("io.github.vallevex.composeentity.documents.base", "RegMoveElement")))

        // The expressions are joined with commas inside listOf, so a document with no info
        // registers gets an empty listOf( ).
        b.addProperty(
            PropertySpec.builder(
                "infoRegs",
                pt
            )
                .initializer("listOf(\n ${moves.joinToString(",")} \n )")
                .mutable(false)
                .addModifiers(KModifier.OVERRIDE)
                .build()
        )
        // The buffer is reused for regs, so it must be emptied first or the info moves would also
        // land in regs.
        moves.clear()

        // Expense moves come before income moves in regs, in the order the describer lists them.
        currentEntity.accumulationRegistersExpense.forEach {
            moves.add(generateOneMove("EXPENSE", currentEntity, it))
        }

        currentEntity.accumulationRegistersIncome.forEach {
            moves.add(generateOneMove("INCOME", currentEntity, it))
        }

        b.addProperty(
            PropertySpec.builder(
                "regs",
                pt
            )
                .initializer("listOf(\n ${moves.joinToString(",")} \n )")
                .mutable(false)
                .addModifiers(KModifier.OVERRIDE)
                .build()
        )
        // The escaped dollar signs make the size templates part of the emitted code, so the sizes
        // are logged under the tag DOC_MOVES when init() runs. The assignments match the document
        // init block.
        b.addFunction(
            FunSpec.builder("init")
                .addStatement("android.util.Log.d(\"DOC_MOVES\",\"regs.size = \${regs.size}\")")
                .addStatement("android.util.Log.d(\"DOC_MOVES\",\"infoRegs.size = \${infoRegs.size}\")")
                .addStatement("accumMoves.registers = regs")
                .addStatement("infoMoves.registers = infoRegs")
                .build()
        )
    }

    /**
     * Returns constructor text, not a value. TransactionType.UNDEFINED is turned into the given
     * type, e.g. "EXPENSE" gives io.github.vallevex.composeentity.daemons.TransactionType.EXPENSE.
     * The register's own describer supplies the package and emptyEntity text, whose UNDEFINED is
     * replaced the same way.
     */
    fun generateOneMove(transactionType: String, entity: EntityDescriber, registerEntityInfo: RegisterEntityInfo): String {
        val tt = "io.github.vallevex.composeentity.daemons.TransactionType.UNDEFINED".replace("UNDEFINED", transactionType)
        val regEntity=EntityTableNames.getByClassName(registerEntityInfo.entityName)
        val emptyEntityCorrectedTransactionType = regEntity?.entityPackageName + "." + regEntity?.emptyEntity?.replace("UNDEFINED", transactionType)

        return "\n RegMoveElement(\"${registerEntityInfo.entityName}\",\n\"${registerEntityInfo.label}\",\n" +
                "\t\t${registerEntityInfo.entityPackage}.${registerEntityInfo.entityName}UI(),\n" +
                "\t\tdocumentType = ${entity.documentType},\n" +
                "\t\ttransactionType = ${tt},\n" +
                "\t\temptyEntity = ${emptyEntityCorrectedTransactionType}\n" +
                "\t\t )"
    }


    /**
     * ViewDetailsScreen is built only for a describer that has details with a class name that is
     * neither empty nor "Void". Otherwise the placeholder body is used.
     */
    fun generateDetailsScreen(entity: EntityDescriber?): FunSpec {

        if( entity==null){
            return getDetailsEmptyScreenFun()}
        celog(logger, "**UI Details** entity.hasDetails= ${entity.hasDetails}, entity.detailsEntityClass= ${entity.detailsEntityClass}")
        if( !entity.hasDetails ||  entity.detailsEntityClass.isEmpty()  || entity.detailsEntityClass=="Void"){
            return  getDetailsEmptyScreenFun()}
        return getDetailsScreenFun(entity)
    }

    /**
     * For detailsEntityClass InvoiceLine this reads AppGlobalCE.invoiceLineViewModel and builds
     * <detailsEntityPackage>.InvoiceLineUI. The UI object is kept across recompositions by
     * remember, while setHatID(parentid, ...) runs on each composition before the list renders.
     */
    fun getDetailsScreenFun(entity: EntityDescriber): FunSpec {
        val detailsViewModelName = "io.github.vallevex.composeentity_ksp.AppGlobalCE.${entity.detailsEntityClass.replaceFirstChar { it.lowercase() }}ViewModel"
        val detailsUIName = "${entity.detailsEntityPackage}.${entity.detailsEntityClass}UI"

        return FunSpec.builder("ViewDetailsScreen")
            .addAnnotation( ClassName("androidx.compose.runtime", "Composable"))
            .addModifiers(KModifier.OVERRIDE)
            .addParameter("parentid", Long::class)
            .addStatement("val _viewModel = ${detailsViewModelName}")
            .addStatement("val ui =remember { " +
                            "${detailsUIName} ()" +
                    "}")
            .addStatement("_viewModel.setHatID(parentid, \"\")")
            .addStatement("ui.MainScreenList()")
            .build()
    }

    fun getDetailsEmptyScreenFun(): FunSpec {
        return FunSpec.builder("ViewDetailsScreen")
            .addModifiers(KModifier.OVERRIDE)
            .addAnnotation(
                ClassName(
                    "androidx.compose.runtime",
                    "Composable"
                )
            )
            .addParameter("parentid", Long::class)
            .addStatement("TODO()")
            .build()
    }

    /**
     * Uses the same details test as generateDetailsScreen: entities with a usable details class
     * get PerfectViewScreen, the rest get RenderViewScreen.
     */
    fun generateViewScreen(entity: EntityDescriber?,formTitle: String): FunSpec {
        if( entity==null){ entity!! }
        celog(logger, "**UI View** entity.hasDetails= ${entity.hasDetails}, entity.detailsEntityClass= ${entity.detailsEntityClass}")
        if( !entity.hasDetails ||  entity.detailsEntityClass.isEmpty() || entity.detailsEntityClass=="Void" ){
            return  withoutDetailsViewScreenFunGenerate(entity, formTitle) }

        return withDetailsViewScreenFunGenerate(  entity,formTitle)
    }



    /**
     * The movements button set is passed only when the entity has movements, with the outer UI
     * class as this@<Entity>UI. Otherwise the literal null is emitted as that argument.
     */
    fun withoutDetailsViewScreenFunGenerate(entity: EntityDescriber,formTitleReference: String): FunSpec {
        val smoves = if(entity.hasMovements)
            "io.github.vallevex.composeentity.daemons.DocumentViewButtonsSet(this@${entity.entityClassName}UI, ${entity.documentType})"
        else "null"
        // For Free entities the emitted statement is a line comment, so their ViewScreen does
        // nothing beyond initMe(). The unused formTitle argument is passed either way.
        val s = if(entity.generatorType == GeneratorType.Free ) "//Dotn`t worry, i`m free one instance" else
        "io.github.vallevex.composeentity.daemons.RenderViewScreen(\n\t\t " +
                "viewModel as io.github.vallevex.composeentity.daemons.MyViewModel,\n\t\t " +
                "%S,\n\t\t " +
                "formDetail,\n\t\t " +
                "$smoves\n" +
                ")"
        // The %S in s is filled with formTitleReference as a quoted string literal.
        return FunSpec.builder("ViewScreen")
            .addModifiers(KModifier.OVERRIDE)
            .addAnnotation(
                ClassName("androidx.compose.runtime", "Composable"))
            .addParameter("id", Long::class)
            .addStatement("initMe()")
            .addStatement(s, formTitleReference
            )
            .build()

    }

    /**
     * The caption goes in through %S, and the trailing boolean is the entity's hasMovements value
     * written as code text.
     */
    fun withDetailsViewScreenFunGenerate(entity: EntityDescriber, formTitleReference: String): FunSpec {
        val s =   "PerfectViewScreen(id = id, caption = %S, true, ${entity.hasMovements})"
        return FunSpec.builder("ViewScreen")
            .addModifiers(KModifier.OVERRIDE)
            .addAnnotation(
                ClassName("androidx.compose.runtime", "Composable"))
            .addParameter("id", Long::class)
            .addStatement("initMe()")
            .addStatement(s, formTitleReference
            )
            .build()
    }


    /**
     * Returns a KotlinPoet format string, not code, that declares the button set bs, then passes
     * bs, the caption placeholder %S and the entity's emptyEntity expression to
     * RenderFormFieldsReference. When the describer is missing, only the plain constructor text s1
     * is returned.
     */
    fun addEditScreenTextGenerator(buttonSetClass: String, entityName: String): String {
        val currentlyEntity = EntityTableNames.getByClassName(entityName)
        val s1 = "${buttonSetClass}(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel)"
        val s2 = if(currentlyEntity!=null ){
            val gt = currentlyEntity.generatorType
            val emptyEntityType=currentlyEntity.emptyEntity
            val haveTP = currentlyEntity.hasDetails
            // The button set constructor and the view model cast depend on the generator type.
            // Documents also pass isNew, detailsVM and both move lists, and any type not listed
            // uses s1.
            val x =when (gt) {
                GeneratorType.Reference -> "${buttonSetClass}(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel,haveTablePart = $haveTP)"
                GeneratorType.Document -> "${buttonSetClass}(viewModel as io.github.vallevex.composeentity.daemons._SuperTopViewModel, isNew,detailsVM,regs,infoRegs,haveTablePart = $haveTP)"
                GeneratorType.Details -> "${buttonSetClass}(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel,isNew)"
                GeneratorType.InformationRegister -> "${buttonSetClass}(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel)"
                GeneratorType.AccumulationRegister   -> "${buttonSetClass}(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel)"
                GeneratorType.Report   -> "${buttonSetClass}(viewModel as io.github.vallevex.composeentity.reports.base._ReportViewModel)"
                GeneratorType.ReportCursor   -> "${buttonSetClass}(viewModel as io.github.vallevex.composeentity.reports.base._ReportViewModel)"
                else ->s1
            }
            "val bs = "+ " " + x +"\n "+
            (if(gt == GeneratorType.Details) "bs.parentId = (viewModel as DetailsViewModel<*, *, *, *>).getHatID()\n"else "")+ " " +
            "io.github.vallevex.composeentity.daemons.RenderFormFieldsReference(viewModel = viewModel as io.github.vallevex.composeentity.daemons._SuperTopViewModel, isNew = isNew, caption1 = %S, bs," +
                " emptyEntity = $emptyEntityType)"+"\n"
        }else s1
        // For Details classes the string also sets bs.parentId from the view model's getHatID()
        // before rendering.
        return s2

    }

}
