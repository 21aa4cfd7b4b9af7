/*
 * Builds, with KotlinPoet, the source of a Compose UI class for one KSP-processed entity class.
 * generateUI looks up the entity's describer in EntityTableNames and derives the class name,
 * view-model name and titles from it. It then assembles a "<Name>UI" class whose overriding
 * composables (list, add/edit, view, details and initMe) come from the other methods. Those
 * methods pick statement text by the describer's generator type and its detail and movement flags.
 * The shared logger is assigned only inside generateUI, so the methods that log must run after it.
 */
package io.github.vallevex.composeentity_ksp.daemons

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec

import io.github.vallevex.composeentity_ksp.base.GeneratorType
import io.github.vallevex.composeentity_ksp.entity.EntityDescriber
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames

object UIReportGenerator {
	/**
	 * Assigned on each generateUI call; generateDetailsScreen and generateViewScreen log through
	 * it, so calling them first throws UninitializedPropertyAccessException.
	 */
	lateinit var logger: KSPLogger
	
	fun generateUI(
		entityClass: KSClassDeclaration,
		environment: SymbolProcessorEnvironment,
		superclassPackage: String,
		superclass: String,
		buttonSetClass: String,
		showConditionsField:Boolean=false
	): TypeSpec 
	{
		
		logger=environment.logger
		
		val name=entityClass.simpleName.asString()
		val entityNameLowerCase = name.replaceFirstChar { it.lowercase() }
		
		val extClassName = "${name}UI"
		
		// A missing describer stops generation with IllegalStateException, so every helper below
		// receives a non-null describer when reached from here.
		val entityDescriber=EntityTableNames.getByClassName(name) ?: error ("EntityDescriber not found for $name")
		
		// For an entity Invoice this gives "invoiceViewModel", which the generated viewModel
		// initializer reads from AppGlobalCE.
		val viewModelName=entityNameLowerCase+"ViewModel"
		
		val label=entityDescriber.label
		// A blank or "Undefined" label becomes "The <Name>", e.g. Invoice gives "The
		// Invoice" and the list title "The Invoice List".
		val formTitle=if (label.isBlank() || (label=="Undefined")) "The $name" else label
		val formTitleList="$formTitle List"
		
		// The generated class has a no-argument constructor and extends the given superclass, and
		// its mutable overriding viewModel is cast from the global instance to _BaseFormVM.
		val classTypeBuilder =TypeSpec.classBuilder(extClassName).primaryConstructor(FunSpec.constructorBuilder().build()).superclass(ClassName(superclassPackage,superclass))
			.addProperty(
				PropertySpec.builder(
					"viewModel",
					ClassName("io.github.vallevex.composeentity.daemons", "_BaseFormVM")
				)
					.addModifiers(KModifier.OVERRIDE)
					.initializer("io.github.vallevex.composeentity_ksp.AppGlobalCE.$viewModelName as _BaseFormVM")
					.mutable()
					.build()
			)
		
			.addFunction(
				FunSpec.builder("MainScreenList")
					.addModifiers(KModifier.OVERRIDE)
					.addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
					.addStatement("initMe()")
					.addStatement("io.github.vallevex.composeentity.daemons.GlobalContext.mainViewModel?.anyUI = this")
					.addStatement("io.github.vallevex.composeentity.daemons.RenderMainScreenList(viewModel as io.github.vallevex.composeentity.daemons._SuperTopViewModel, %S, formList, this)",formTitleList)
					.build()
			)
			.addFunction(
				FunSpec.builder("AddEditScreen")
					.addModifiers(KModifier.OVERRIDE)
					.addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
					.addParameter("isNew", Boolean::class)
					.addParameter("id", Long::class)
					.addStatement("initMe()")
					.addStatement(addEditScreenTextGenerator(buttonSetClass,name),formTitle)
					.build()
			).addFunction(
				generateViewScreen(entityDescriber, formTitle)
			)
			.addFunction(
				generateDetailsScreen(entityDescriber)
			)
			.addFunction(
				FunSpec.builder("initMe")
					.addModifiers(KModifier.OVERRIDE)
					.addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
					.addStatement("if (!viewModel.IsInitialized) {")
					.addStatement("    viewModel.showStandartFields()")
					.addStatement(FieldDescriberGenerator.generate(entityClass,environment,showConditionsField))
					.addStatement("    viewModel.IsInitialized = true")
					.addStatement("}")
					.build()
			).build()
		
		return  classTypeBuilder
	}
	
	fun generateDetailsScreen(entity: EntityDescriber?): FunSpec {
		return if (entity==null) getDetailsEmptyScreenFun()
		else {
			celog(logger,"**UI Details** entity.hasDetails= ${entity.hasDetails}, entity.detailsEntityClass= ${entity.detailsEntityClass}")
			// Details are rendered only when all three hold: hasDetails is true,
			// detailsEntityClass is non-empty, and it is not "Void". For example, hasDetails true
			// with class "Void" gives the empty screen.
			if ((entity.hasDetails)&&(entity.detailsEntityClass.length>0)&&(entity.detailsEntityClass!="Void")) getDetailsScreenFun(entity)
			else getDetailsEmptyScreenFun()
		}
	}
	
	fun getDetailsScreenFun(entity: EntityDescriber): FunSpec {
		
		//Кодогенерация для ReportCursor:
		if (entity.generatorType==GeneratorType.ReportCursor){
		// Runs the report once through LaunchedEffect(Unit) and collects the cursor. It keeps the
		// child "<detailsEntityClass>UI" across recompositions with remember and pushes a new
		// cursor into it only when the cursor changes. The list is rendered only once the cursor
		// is non-null.
		return FunSpec.builder("ViewDetailsScreen")
			.addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
			.addModifiers(KModifier.OVERRIDE)
			.addParameter("parentid", Long::class)
			.addStatement("val vm = viewModel as io.github.vallevex.composeentity.reports\u0441ursor.base._ReportViewModel")
			.addStatement("")
			.addStatement("// Виконуємо запит лише один раз")
			.addStatement("LaunchedEffect(Unit) { vm.generateReport() }")
			.addStatement("")
			.addStatement("val cursor = vm.resFlow.collectAsState(emptyCursor())")
			.addStatement("")
			.addStatement("// Зберігаємо UI між перерендерами")
			.addStatement("val resUI = remember { ${entity.detailsEntityPackage}.${entity.detailsEntityClass}UI() }")
			.addStatement("")
			.addStatement("// Оновлюємо курсор тільки при його зміні")
			.addStatement("LaunchedEffect(cursor.value) { resUI.viewModelFree.setCursor(cursor.value as Cursor) }")
			.addStatement("")
			.addStatement("resUI.refreshList = false")
			.addStatement("cursor.value?.let { resUI.MainScreenList() }")
			.build()
	
		} else {
			//Кодогенерация для всех остальных типов:
			return FunSpec.builder("ViewDetailsScreen")
				.addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
				.addModifiers(KModifier.OVERRIDE)
				.addParameter("parentid", Long::class)
				.addStatement("val vm = viewModel as io.github.vallevex.composeentity.reports.base._ReportViewModel")
				.addStatement("LaunchedEffect(parentid) { vm.generateReport() }")
				.addStatement("val res=vm.resFlow.collectAsState(initial = emptyList())")
				.addStatement("val resUI = remember { ${entity.detailsEntityPackage}.${entity.detailsEntityClass}UI() }")
				.addStatement("LaunchedEffect(res.value!!) {\n resUI.viewModel.setListExt(res.value!!)\n}")
				.addStatement("resUI.refreshList=false")
				.addStatement("resUI.MainScreenList()")
				.build()
		}
		
	}
	
	fun getDetailsEmptyScreenFun(): FunSpec {
		return FunSpec.builder("ViewDetailsScreen")
			.addModifiers(KModifier.OVERRIDE)
			.addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
			.addParameter("parentid", Long::class)
			.addStatement("TODO()")
			.build()
	}
	
	
	fun generateViewScreen(entity: EntityDescriber?, formTitle:String): FunSpec {
		// A null describer ends here with a NullPointerException from the !! operator.
		if (entity==null) entity!!
		else {
			celog(logger,"**UI View** entity.hasDetails= ${entity.hasDetails}, entity.detailsEntityClass= ${entity.detailsEntityClass}")
			// Uses the same three-part details test as generateDetailsScreen, so the view and
			// details screens agree on whether details exist.
			if ((entity.hasDetails)&&(entity.detailsEntityClass.length>0)&&(entity.detailsEntityClass!="Void")) return withDetailsViewScreenFunGenerate(entity,formTitle)
			else return withoutDetailsViewScreenFunGenerate(entity,formTitle)
		}
	}
	
	fun withoutDetailsViewScreenFunGenerate(entity: EntityDescriber,formTitleReference:String): FunSpec {
		//formTitleReference - хардкод: "%S"
		
		val smoves=if (entity.hasMovements) "io.github.vallevex.composeentity.daemons.DocumentViewButtonsSet(this@${entity.entityClassName}UI, ${entity.documentType})" else "null"
		
		// The title goes in through %S, while smoves is pasted straight into the format string.
		return FunSpec.builder("ViewScreen")
			.addModifiers(KModifier.OVERRIDE)
			.addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
			.addParameter("id", Long::class)
			.addStatement("initMe()")
			.addStatement("io.github.vallevex.composeentity.daemons.RenderViewScreen(\n\t\t viewModel as io.github.vallevex.composeentity.daemons.MyViewModel,\n\t\t %S,\n\t\t formDetail,\n\t\t $smoves\n)",formTitleReference)
			.build()
	}
	
	fun withDetailsViewScreenFunGenerate(entity: EntityDescriber,formTitleReference:String): FunSpec {
		//formTitleReference - хардкод: "%S"
		
		return FunSpec.builder("ViewScreen")
		.addModifiers(KModifier.OVERRIDE)
		.addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
		.addParameter("id", Long::class)
		.addStatement("initMe()")
			.addStatement("PerfectViewScreen(id = id, caption = %S, true, ${entity.hasMovements})",formTitleReference)
		.build()
	}
	
	
	/**
	 * Returns statement text rather than a FunSpec. The text starts with the button set
	 * declaration "val bs = ...", then for Details a parentId assignment, then the
	 * RenderFormFieldsReference call.
	 */
	fun addEditScreenTextGenerator(buttonSetClass: String, entityName:String):String{
		val entityDescriber=EntityTableNames.getByClassName(entityName)
		// Without a describer the text is only the constructor call, with no %S placeholder.
		val emptyResult=buttonSetClass +"(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel)"
		if (entityDescriber!=null) {
			val genType=entityDescriber.generatorType
			val emptyEntity=entityDescriber.emptyEntity
			val hasDetails=entityDescriber.hasDetails
			
			// Each generator type casts viewModel to the class its button set expects. For
			// example, Details with buttonSetClass "Btns" gives "val bs =  Btns(viewModel as
			// ...MyViewModel,isNew)", and any unlisted type falls back to emptyResult.
			val bs= "val bs = "+" "+when (genType) {
				GeneratorType.Reference ->
				buttonSetClass + "(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel,haveTablePart = $hasDetails)"
				GeneratorType.Document ->
					buttonSetClass + "(viewModel as io.github.vallevex.composeentity.daemons._SuperTopViewModel, isNew,detailsVM,regs,infoRegs,haveTablePart = "+hasDetails+")"
				GeneratorType.Details ->
					buttonSetClass + "(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel,isNew)"
				GeneratorType.InformationRegister -> {
					buttonSetClass + "(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel)"
				}
				GeneratorType.AccumulationRegister ->
					buttonSetClass + "(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel)"
				GeneratorType.Report ->
					buttonSetClass + "(viewModel as io.github.vallevex.composeentity.reports.base._ReportViewModel)"
				
				GeneratorType.ReportCursor -> {
					buttonSetClass + "(viewModel as io.github.vallevex.composeentity.reports\u0441ursor.base._ReportViewModel)"
				}
					
				else -> emptyResult
			}
			//Если надо добавить в buttonSet инофрмацию о ParentID:
			val parentIdDecl=if (genType==GeneratorType.Details) "bs.parentId = (viewModel as DetailsViewModel<*, *, *, *>).getHatID()\n" else ""
			
			// %S is left for the caller's title, and emptyEntity is interpolated as the
			// describer's text.
			val renderFormFieldsReference="io.github.vallevex.composeentity.daemons.RenderFormFieldsReference(viewModel = viewModel as io.github.vallevex.composeentity.daemons._SuperTopViewModel, isNew = isNew, caption1 = %S, bs, emptyEntity = $emptyEntity)"
			return bs+"\n "+parentIdDecl + " " + renderFormFieldsReference + "\n"
		} else return emptyResult
	}
}
