/*
 * Turns a class annotated with CeReport into KotlinPoet specs for a report stack: an extended data
 * class, a Room DAO with raw Flow queries, a repository that builds the report SQL, a view model,
 * a factory, a Hilt module, a global lazy property and a UI type. generateExtClass reads the
 * annotation into instance fields: the result entity names, the query text, the grouping clause
 * and the conditions flag. generateDao then derives the package and simple name of the extended
 * result class. Later generators read these fields instead of the annotation, so for one class
 * generateExtClass must run before generateDao and generateRepository, and generateDao before
 * generateViewModel.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import io.github.vallevex.composeentity_ksp.daemons.UIReportGenerator
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.daemons.generateExtDataClass
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames
import kotlin.reflect.KClass

/**
 * Keeps per-class state between calls, so one instance describes the report whose annotation was
 * read last. Its lateinit fields throw UninitializedPropertyAccessException if a later generator
 * reads them before generateExtClass has set them.
 */
class ReportCursorGeneratorCe() : InterfaceObjectGeneratorCe {
    /**
     * Fully qualified name of the result entity, set by generateExtClass. It is written as-is into
     * emitted code, for example as the class literal in getQuery and as the first view model type
     * argument.
     */
    private lateinit var resultEntity: String
    var resultEntitySimpleName: String = ""
    private lateinit var resultExtEntity: String
    private lateinit var resultUI: String
    private lateinit var query: String
    private lateinit var groups: String
    private lateinit var generatorTypeResult: GeneratorType
    /**
     * Starts as true and stays true when the annotation omits showConditionsField. generateUI
     * passes it on to the UI generator.
     */
    var showConditionsField: Boolean = true
    lateinit var log: KSPLogger

    override fun generateExtClass(
        entityClass: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        log = environment.logger
        // Matches by short name only, so any annotation called CeReport qualifies whatever its
        // package. A class without one fails with IllegalArgumentException before any field is
        // set.
        val ceReportAnnotation = entityClass.annotations.firstOrNull {
            it.shortName.asString() == "CeReport"
        } ?: throw IllegalArgumentException("CeReport annotation is missing")

        //Results entity class
        val resultEntityTemp = ceReportAnnotation.arguments.firstOrNull {
            it.name?.asString() == "resultEntity"
        }?.value as? KSType

        // The argument is read as a KSType. A missing argument, a value that is not a type, or a
        // declaration without a qualified name all end in the exception, so resultEntity is never
        // left unset on a normal return.
        resultEntity = resultEntityTemp?.declaration?.qualifiedName?.asString()
            ?: throw IllegalArgumentException("resultEntity must be specified in CeReport annotation")

        celog(log,"R E P O R T    G E N :  resultEntity = $resultEntity, dec.simpleName = ${resultEntityTemp.declaration.simpleName} ")

        //Results entity extended class
        val resultExtEntityTemp = ceReportAnnotation.arguments.firstOrNull {
            it.name?.asString() == "resultExtEntity"
        }?.value as? KSType

        // Falls back to the result entity name with an Ext suffix, e.g. com.app.SalesRow becomes
        // com.app.SalesRowExt. A type resolving to java.lang.Void is treated the same as a missing
        // argument.
        resultExtEntity = resultExtEntityTemp?.declaration?.qualifiedName?.asString() ?: "${resultEntity}Ext"
        if (resultExtEntity == "java.lang.Void") resultExtEntity =  "${resultEntity}Ext"

        resultEntitySimpleName = resultEntity.substringAfterLast(".")

        //Filters UI class
        val resultUITemp = ceReportAnnotation.arguments.firstOrNull {
            it.name?.asString() == "resultUI"
        }?.value as? KSType

        // Same fallback rule with a UI suffix: com.app.SalesRow becomes com.app.SalesRowUI when
        // resultUI is missing or resolves to java.lang.Void.
        resultUI = resultUITemp?.declaration?.qualifiedName?.asString() ?: "${resultEntity}UI"
        if (resultUI == "java.lang.Void") resultUI =  "${resultEntity}UI"

        //Query prompt
        query = ceReportAnnotation.arguments.firstOrNull {
            it.name?.asString() == "query"
        }?.value as? String ?: ""

        // A blank query is replaced by a select over the table registered for the result entity's
        // simple name, e.g. SELECT * FROM sales_rows. When EntityTableNames has no entry for that
        // name, some_table is used.
        if (query.isBlank()) {
            val simpleClassName = resultEntity.substringAfterLast(".")
            val currEntity = EntityTableNames.getByClassName(simpleClassName)
            val tableName = currEntity?.entityTableName ?: "some_table"
            query = "SELECT * FROM $tableName"
        }

        //Grouping prompt
        groups = ceReportAnnotation.arguments.firstOrNull {
            it.name?.asString() == "groups"
        }?.value as? String ?: ""
        // The prefix is added only when text was given, so an empty groups value stays empty and
        // adds nothing to the emitted query. For example, region, month becomes GROUP BY region,
        // month.
        if (groups.isNotBlank()) groups = "GROUP BY $groups"

        //Whether the field for writing conditions is displayed
        showConditionsField = ceReportAnnotation.arguments.firstOrNull {
            it.name?.asString() == "showConditionsField"
        }?.value as? Boolean ?: true

        //generator type is taken from the result entity's describer
        val simpleResultEntityName = resultEntity.substringAfterLast(".")
        // Looks up the same simple name as the query fallback. When nothing is registered,
        // AccumulationRegister is stored as the generator type.
        val resultEntityDescriber = EntityTableNames.getByClassName(simpleResultEntityName)
        generatorTypeResult = resultEntityDescriber?.generatorType ?: GeneratorType.AccumulationRegister
        
        celog(log,"R E P O R T    G E N :  generatorTypeResult = $generatorTypeResult, simpleResultEntityName = $simpleResultEntityName ")


        // entityClass stands in for the base class here
        return generateExtDataClass(entityClass, environment, "io.github.vallevex.composeentity.reports.base","ReportEntityExt")
    }

    /**
     * Emits a Room DAO interface named after the annotated class with two abstract raw-query
     * methods returning Flow lists: query for the base entity and queryExt for its Ext class. It
     * also records the package and simple name of resultExtEntity for generateViewModel.
     */
    override fun generateDao(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val daoInterfaceName = "${entityName}Dao"
        val entityExtName = "${entityName}Ext"


        //observedEntities param preparing
        val describer = EntityTableNames.getByClassName(entityName)
        val relatedFields = describer?.relatedFields ?: emptyList()
        // Builds one %T::class placeholder per observed entity, joined with commas. The entity
        // plus two related fields gives "%T::class, %T::class, %T::class". The queryExt annotation
        // supplies exactly one class per placeholder: the Ext class first, then each related
        // field.
        val observedEntities = listOf(entityName)
            .plus(relatedFields)
            .joinToString { "%T::class" }

        // Converted in relatedFields order, which is the order their placeholders take after the
        // first one in observedEntities.
        val classNames = relatedFields
            .map { ClassName(it.packageName, it.simpleName) }


        val queryReturnListType = ClassName("kotlin.collections", "List")
            .parameterizedBy(ClassName(packageName, entityName))

        // Room re-runs the Flow when a table of an observed entity changes. This method observes
        // only the base entity, while queryExt also observes the related fields' classes.
        val queryMethod =
            FunSpec.builder("query")
                .addModifiers(KModifier.OVERRIDE, KModifier.ABSTRACT)
                .addParameter("query", ClassName("androidx.sqlite.db", "SupportSQLiteQuery"))
                .returns(
                    ClassName("kotlinx.coroutines.flow", "Flow")
                        .parameterizedBy(queryReturnListType)
                )
                .addAnnotation(
                    AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                        .addMember("observedEntities = [%T::class]", ClassName(packageName, entityName))
                        .build()
                )
                .build()

        val queryExtReturnListType = ClassName("kotlin.collections", "List")
            .parameterizedBy(ClassName(packageName, entityExtName))

        val queryExtMethod =
            FunSpec.builder("queryExt")
                .addModifiers(KModifier.OVERRIDE, KModifier.ABSTRACT)
                .addParameter("query", ClassName("androidx.sqlite.db", "SupportSQLiteQuery"))
                .returns(
                    ClassName("kotlinx.coroutines.flow", "Flow")
                        .parameterizedBy(queryExtReturnListType)
                )
                .addAnnotation(
                    AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                        .addMember(
                            "observedEntities = [$observedEntities]",
                            *listOf(ClassName(packageName, entityExtName)).plus(classNames).toTypedArray()
                        )
                        .build()
                )
                .build()
        // Splits at the last dot, so com.app.SalesRowExt gives package com.app and simple name
        // SalesRowExt. These fields stay empty strings until this method runs, and
        // generateViewModel builds a type from them.
        resultExtEntitySimpleName = resultExtEntity.substringAfterLast(".")
        resultExtEntityPackage = resultExtEntity.substringBeforeLast(".")
        // The supertype arguments use an empty package, so KotlinPoet writes the bare entity and
        // Ext names without an import. Those names must therefore resolve from the DAO's own file.
        return TypeSpec.interfaceBuilder(daoInterfaceName)
            .addModifiers(KModifier.PUBLIC)
            .addAnnotation(ClassName("androidx.room", "Dao"))
            .addSuperinterface(
                ClassName("io.github.vallevex.composeentity.daemons", "SuperTopDAO").parameterizedBy(
                    ClassName("", entityName),
                    ClassName("", entityExtName)
                )
            )
            .addFunction(queryMethod)
            .addFunction(queryExtMethod)
            .build()
    }


    var resultExtEntitySimpleName: String = ""
    var resultExtEntityPackage: String = ""

    /**
     * Emits a repository class that passes the DAO to CommonReportRepositoryC and overrides
     * myClass, tableName, getQuery and generateCursorReport. The last two come from
     * generateReport, so they depend on fields set in generateExtClass.
     */
    override fun generateRepository(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val repoClassName = "${entityName}Repository"
        val daoInterfaceName = "${entityName}Dao"
        // The tableName initializer interpolates this nullable value, so when no describer is
        // registered the emitted literal is the text "null".
        val describer = EntityTableNames.getByClassName(entityName)

        val (getQuery, generateCursorReport) = generateReport()

        return TypeSpec.classBuilder(repoClassName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("dao", ClassName(packageName, daoInterfaceName))
                    .build()
            )
            .superclass(
                ClassName("io.github.vallevex.composeentity.reports\u0441ursor.base", "CommonReportRepositoryC").parameterizedBy(
                    ClassName(packageName, entityName),
                    ClassName(packageName,"${entityName}Ext"),
                    ClassName(packageName, daoInterfaceName),
                )
            )
            .addSuperclassConstructorParameter("dao")
            .addProperty(
                PropertySpec.builder("myClass", KClass::class.asClassName().parameterizedBy(ClassName(packageName, entityName)))
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("${entityName}::class")
                    .build()
            )
            .addProperty(
                PropertySpec.builder("tableName", String::class)
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("\"${describer?.entityTableName}\"")
                    .build()
            )
            .addFunction(getQuery)
            .addFunction(generateCursorReport)
            .build()
    }

    /**
     * Returns the two repository overrides as a pair. getQuery builds a SimpleSQLiteQuery from the
     * stored query and grouping text, and generateCursorReport runs that query through the global
     * view model's DAO on the IO dispatcher.
     */
    fun generateReport(): Pair<FunSpec, FunSpec> {
        // The emitted body wraps resultConditions in a Filter, and filter.buildQuery combines them
        // with the base query text and the result entity class into text plus bound parameters.
        // The grouping clause is then appended before the query object is built. The query text
        // goes through %S and is escaped, while groups is placed raw inside a triple-quoted
        // literal.
        val getQuery = FunSpec.builder("getQuery")
            .addModifiers(KModifier.OVERRIDE)
            .returns(ClassName("androidx.sqlite.db","SimpleSQLiteQuery"))

            .addStatement(
                "val filter = io.github.vallevex.composeentity.daemons.Filter(resultConditions)"
            )
            .addStatement(
                "val queryText = %S", query
            )
            .addStatement(
                "val (qt1, params) = filter.buildQuery(queryText, ${resultEntity}::class)"
            )
            .addStatement("val qt2 = qt1 + \"\"\"$groups\"\"\"")
            .beginControlFlow("if (params.isNotEmpty())")
            .endControlFlow()
            .addStatement("return androidx.sqlite.db.SimpleSQLiteQuery(qt2, params)")
            .build()

        // Built from the result entity's simple name, not the annotated class's name; for example
        // SalesRow gives salesRowViewModel. A property of that name must exist on AppGlobalCE for
        // the emitted code to compile.
        val viewModelName = "${resultEntitySimpleName.toLowerCaseFirstChar()}ViewModel"
        // withContext(Dispatchers.IO) runs the cursor query on the IO dispatcher. getQuery() is
        // called inside that block, so the filter is built there too.
        val generateCursorReport = FunSpec.builder("generateCursorReport")
            .addModifiers(KModifier.OVERRIDE, KModifier.SUSPEND)
            .returns(ClassName("android.database","Cursor"))
            .addStatement(
                "return withContext(%T.IO) { %L }",
                ClassName("kotlinx.coroutines","Dispatchers"),
                "io.github.vallevex.composeentity_ksp.AppGlobalCE.$viewModelName.repository.dao.queryFree(getQuery())"
            )
            .build()
            return Pair(getQuery, generateCursorReport)
    }

    /**
     * Emits a view model extending ReportViewModel with six type arguments: the result entity, its
     * Ext class, the annotated class, its Ext class, the DAO and the repository. It needs
     * resultExtEntityPackage and resultExtEntitySimpleName from generateDao, which are empty
     * strings before that call.
     */
    override fun generateViewModel(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val viewModelClassName = "${entityName}ViewModel"
        val repoClassName = "${entityName}Repository"
        val daoInterfaceName = "${entityName}Dao"

        // resClass is emitted as a mutable override holding the Ext result class literal by its
        // qualified name. fieldDescriptions starts as an empty mutable map, and the init block
        // sets IsInitialized to false on construction.
        return TypeSpec.classBuilder(viewModelClassName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("repository", ClassName(packageName, repoClassName))
                    .build()
            )
            .addProperty(
                PropertySpec.builder("repository", ClassName(packageName, repoClassName))
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("repository")
                    .build()
            )
            .superclass(
                ClassName("io.github.vallevex.composeentity.reports\u0441ursor.base", "ReportViewModel").parameterizedBy(
                    ClassName("",resultEntity), // Результат запроса (всего лишь класс!)
                    ClassName(resultExtEntityPackage,resultExtEntitySimpleName), // Результат запроса (всего лишь класс!)
                    ClassName(packageName, entityName), // Исходный класс
                    ClassName(packageName,"${entityName}Ext"), // Расширенный класс
                    ClassName(packageName, daoInterfaceName), // DAO
                    ClassName(packageName, repoClassName), // Репозиторий
                )
            )
            .addSuperclassConstructorParameter("repository")
            .addProperty(
                PropertySpec.builder("resClass", KClass::class.asClassName().parameterizedBy(ClassName("",resultExtEntity)))
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("$resultExtEntity::class")
                    .mutable(true)
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "fieldDescriptions",
                    ClassName("kotlin.collections", "MutableMap").parameterizedBy(
                        String::class.asClassName(),
                        ClassName("io.github.vallevex.composeentity.daemons", "_BaseDescribeFormElement")
                    )
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("mutableMapOf()")
                    .build()
            )
            .addInitializerBlock(
                CodeBlock.builder()
                    .addStatement("IsInitialized = false")
                    .build()
            )
            .build()
    }


    /**
     * Builds a Dagger module object installed in SingletonComponent that provides the DAO from
     * AppDatabase and the repository from the DAO. It writes the module to its own file through
     * the KSP code generator and also returns the spec.
     */
    override fun generateHiltModule(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {
        val logger = environment.logger
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        // The object is named ReferenceModule plus the entity name, while the file takes a
        // HiltModule suffix: object ReferenceModuleSalesReport lives in SalesReportHiltModule.kt.
        val moduleName = "ReferenceModule$entityName"

        val daoClass = ClassName(packageName, "${entityName}Dao")
        val appDatabase = ClassName("io.github.vallevex.composeentity_ksp.db", "AppDatabase")
        val repositoryClass = ClassName(packageName, "${entityName}Repository")

        val moduleBuilder = TypeSpec.objectBuilder(moduleName)
            .addAnnotation(
                AnnotationSpec.builder(ClassName("dagger", "Module")).build()
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("dagger.hilt", "InstallIn"))
                    .addMember("%T::class", ClassName("dagger.hilt.components", "SingletonComponent"))
                    .build()
            )

        // The emitted body calls a DAO accessor on AppDatabase named from the entity via
        // toLowerCaseFirstChar, so AppDatabase must declare an accessor with that name.
        val providesDaoFun = FunSpec.builder("provide${entityName}Dao")
            .addAnnotation(ClassName("dagger", "Provides"))
            .addModifiers(KModifier.PUBLIC)
            .addParameter("database", appDatabase)
            .returns(daoClass)
            .addStatement("return database.${entityName.toLowerCaseFirstChar()}Dao()")
            .build()
        moduleBuilder.addFunction(providesDaoFun)

        val providesRepositoryFun = FunSpec.builder("provide${entityName}Repository")
            .addAnnotation(ClassName("dagger", "Provides"))
            .addModifiers(KModifier.PUBLIC)
            .addParameter("dao", daoClass)
            .returns(repositoryClass)
            .addStatement("return ${entityName}Repository(dao)")
            .build()
        moduleBuilder.addFunction(providesRepositoryFun)


        val fileBuilder = FileSpec.builder(packageName, moduleName)
            .addType(moduleBuilder.build())

        // A second build of the same builder gives the returned spec. The written file uses its
        // own build inside fileBuilder.
        val moduleWrite = moduleBuilder.build()

        val fileName = "${entityName}HiltModule.kt"

        try {

                // Dependencies(false, ...) makes the output isolating, tied only to the annotated
                // class's source file. createNewFile adds the kt extension itself, which is why
                // the suffix is removed. The !! throws for a class with no containing file, and
                // the catch below swallows that exception.
                val newFile = environment.codeGenerator.createNewFile(
                    Dependencies(false, clazz.containingFile!!),
                    packageName,
                    fileName.removeSuffix(".kt")
                )
                newFile.bufferedWriter().use { it.write(fileBuilder.build().toString()) }


        } catch (e: Exception) {
            // write errors are ignored
        }
        celog(logger, "--- --- ---   HiltModule $moduleName generated ")
        return moduleWrite
    }

    /**
     * Emits a public property named after the entity whose lazy delegate creates the view model on
     * first access. It uses the factory, fed with the matching repository property of
     * DependenciesProvider: for SalesReport that is salesReportRepository.
     */
    override fun generateGlobalObject(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): PropertySpec {
        val entityName = clazz.simpleName.asString()
        val entityNameLowerCamelCase = entityName.toLowerCaseFirstChar()
        val packageName = clazz.packageName.asString()
        val repositoryName = (entityName + "Repository").toLowerCaseFirstChar()
        val viewModelClass = ClassName(packageName, "${entityName}ViewModel")
        val viewModelFactoryClass = ClassName(packageName, "${entityName}ViewModelFactory")
        val appGlobalClass = ClassName("io.github.vallevex.composeentity_ksp.db", "DependenciesProvider")

        return PropertySpec.builder("${entityNameLowerCamelCase}ViewModel", viewModelClass)
            .addModifiers(KModifier.PUBLIC)
            .delegate(
                CodeBlock.builder()
                    .beginControlFlow("lazy")
                    .addStatement(
                        "%T(%T.$repositoryName).create()",
                        viewModelFactoryClass,
                        appGlobalClass
                    )
                    .endControlFlow()
                    .build()
            )
            .build()
    }

    /**
     * Emits only an abstract, parameterless provider signature returning the view model, with no
     * annotations or body.
     */
    override fun generateGlobalHILT(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): FunSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val viewModelClass = ClassName(packageName, "${entityName}ViewModel")

        return FunSpec.builder("provide${entityName}ViewModel")
                .returns(viewModelClass)
                .addModifiers(KModifier.ABSTRACT)
                .build()
    }

    /**
     * The emitted factory keeps the repository in a private property, and create() builds a new
     * view model from it on every call.
     */
    override fun generateViewModelFactory(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()

        val factoryClassName = "${entityName}ViewModelFactory"
        val repositoryClass = ClassName(packageName, "${entityName}Repository")
        val viewModelClass = ClassName(packageName, "${entityName}ViewModel")

        val factory = TypeSpec.classBuilder(factoryClassName)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("repository", repositoryClass)
                    .build()
            )
            .addProperty(
                PropertySpec.builder("repository", repositoryClass, KModifier.PRIVATE)
                    .initializer("repository")
                    .build()
            )
            .addFunction(
                FunSpec.builder("create")
                    .returns(viewModelClass)
                    .addStatement("return %T(repository)", viewModelClass)
                    .build()
            )
            .build()
        return factory
    }

    /**
     * Passes showConditionsField as it stands, so if generateExtClass has not run for this class
     * the UI receives the default true.
     */
    override fun generateUI(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {
        return UIReportGenerator.generateUI(clazz, environment, "io.github.vallevex.composeentity.references.base", "RefUI", "io.github.vallevex.composeentity.reports\u0441ursor.base.ReportCursorSettingsButtonsSet", showConditionsField)
    }
}
