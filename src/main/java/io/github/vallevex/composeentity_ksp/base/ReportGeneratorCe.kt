/*
 * Inside a KSP processor, builds with KotlinPoet the Room DAO, repository, report query functions,
 * view model, factory, Hilt module, lazy global property and UI type for a class carrying a
 * CeReport annotation. generateExtClass must run first. It reads the annotation into the lateinit
 * fields: result entity, its Ext and UI names, SQL query and GROUP BY text. The DAO, repository,
 * report and view model builders read those fields, so calling them earlier throws
 * UninitializedPropertyAccessException. Generated types refer to each other by names made from the
 * annotated class's simple name plus suffixes such as Dao, Repository, ViewModel and
 * ViewModelFactory.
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
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.asTypeName
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import io.github.vallevex.composeentity_ksp.daemons.UIReportGenerator
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.daemons.generateExtDataClass
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames
import kotlin.reflect.KClass

/**
 * The fields describe the class last passed to generateExtClass. The builders for a class must
 * therefore run after that class's generateExtClass and before the next class's call overwrites
 * them.
 */
class ReportGeneratorCe : InterfaceObjectGeneratorCe {
    /**
     * Set only in generateExtClass. The three result names are fully qualified class names, query
     * holds the SQL text, and groups is either empty or a complete GROUP BY clause.
     */
    private lateinit var resultEntity: String
    private lateinit var resultExtEntity: String
    private lateinit var resultUI: String
    private lateinit var query: String
    private lateinit var groups: String
    private lateinit var generatorTypeResult: GeneratorType

    /**
     * Plain var defaulting to true, so generateUI still gets true when generateExtClass has not
     * run; otherwise it holds the annotation's showConditionsField argument.
     */
    var showConditionsField = true
    /**
     * Assigned from the environment logger in generateExtClass; generateHiltModule logs through
     * its own local logger instead.
     */
    lateinit var log: KSPLogger

    override  fun generateExtClass(
        entityClass: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ) : TypeSpec {
        log = environment.logger
        // Matches by short name only, so an annotation named CeReport from any package is
        // accepted; with none, generation for this class stops with IllegalArgumentException.
        val ceReportAnnotation = entityClass.annotations.find { it.shortName.asString() == "CeReport" }
            ?: throw IllegalArgumentException("CeReport annotation is missing")

        // Same lookup as resultEntity below, kept as a declaration only so the log line can show
        // its simple name.
        val dec = ceReportAnnotation.arguments
            .find { it.name?.asString() == "resultEntity" }
            ?.let { it.value as? KSType }
            ?.declaration
        // Mandatory: a missing argument, a value that is not a KSType, or a declaration without a
        // qualified name all end in the exception. Example: result class com.app.SalesResult gives
        // resultEntity = "com.app.SalesResult".
        resultEntity = ceReportAnnotation.arguments
            .find { it.name?.asString() == "resultEntity" }
            ?.let { it.value as? KSType }
            ?.declaration
            ?.qualifiedName
            ?.asString()
            ?: throw IllegalArgumentException("resultEntity must be specified in CeReport annotation")

        celog(log,"R E P O R T    G E N :  resultEntity = $resultEntity, dec.simpleName = ${dec?.simpleName} ")
        // --- resultExtEntity:
        resultExtEntity = ceReportAnnotation.arguments
            .find { it.name?.asString() == "resultExtEntity" }
            ?.let { it.value as? KSType }
            ?.declaration
            ?.qualifiedName
            ?.asString() ?:
            (resultEntity +"Ext")
        // An argument resolving to java.lang.Void counts as not set, so com.app.SalesResult yields
        // com.app.SalesResultExt both when the argument is absent and when it is Void.
        if (resultExtEntity == "java.lang.Void")
        { resultExtEntity = resultEntity + "Ext"   }
        // --- resultUI:
        resultUI = ceReportAnnotation.arguments
            .find { it.name?.asString() == "resultUI" }
            ?.let { it.value as? KSType }
            ?.declaration
            ?.qualifiedName
            ?.asString() ?:
            (resultEntity +"UI")
        // Same rule as for the Ext name: absent or Void gives the result entity name plus UI, e.g.
        // com.app.SalesResultUI.
        if (resultUI == "java.lang.Void")
        { resultUI = resultEntity + "UI"   }
        // --- query for Result:
        query = ceReportAnnotation.arguments
            .find { it.name?.asString() == "query" }
            ?.value as? String
            ?: ""
        // A blank query becomes SELECT * FROM the table registered in EntityTableNames under the
        // result entity's simple name, e.g. SalesResult registered as sales_result gives SELECT *
        // FROM sales_result. An unregistered class gets the literal table name some_table.
        if (query.isBlank()) {
            // default query:
            query = "SELECT * FROM ${(EntityTableNames.getByClassName(resultEntity.substringAfterLast(".") )?.entityTableName ?: "some_table")}"
        }
        groups = ceReportAnnotation.arguments
            .find { it.name?.asString() == "groups" }
            ?.value as? String
            ?: ""
        // Only a non-blank value gets the prefix, so store_id becomes GROUP BY store_id. An empty
        // argument leaves groups empty, and the generated getQuery then appends an empty raw
        // string.
        if (groups.isNotBlank()) { groups =  "GROUP BY $groups"}

        // A missing or non-Boolean argument falls back to true.
        showConditionsField = ceReportAnnotation.arguments
            .find { it.name?.asString() == "showConditionsField" }
            ?.value as? Boolean
            ?: true

        // Looked up by simple name like the default query; an unregistered result entity is taken
        // as AccumulationRegister.
        generatorTypeResult = EntityTableNames.getByClassName( resultEntity.substringAfterLast(".") )?.generatorType
            ?:  GeneratorType.AccumulationRegister

        celog(log,"R E P O R T    G E N :  generatorTypeResult = ${generatorTypeResult}, simpleResultEntityName = ${resultEntity.substringAfterLast(".")} ")

            // The returned spec is the Ext data class for the annotated class, based on
            // ReportEntityExt in the reports base package. The field assignments above are this
            // method's side effect for the later builders.
            return generateExtDataClass(
            entityClass,
            environment,
            "io.github.vallevex.composeentity.reports.base",
            "ReportEntityExt")
    }

    override fun generateDao(clazz: KSClassDeclaration): TypeSpec {
        val name = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val DaoName = "${name}Dao"
        val entityExtName = "${name}Ext"

        // Master Entities:-----------------
        val baseclassName = ClassName(packageName, name)
        val baseclassExtName = ClassName(packageName, entityExtName)

        // Related Entities:----------------
        // Note: generate for queryExt


        val regClass = EntityTableNames.getByClassName(name)
        // Empty when the class is not registered. obsStr holds one %T::class per observed class
        // joined by the default ", " separator. With two related classes it is "%T::class,
        // %T::class, %T::class", filled one-to-one by the Ext class and the two related ClassNames
        // passed to addMember below.
        val relatedList = regClass?.relatedFields.orEmpty()
        val obsStr = (listOf(name) + relatedList).joinToString{"%T::class"}

        // query returns rows of the annotated class itself and observes only that class.
        val queryBuilder = FunSpec.builder("query")
            .addModifiers(KModifier.OVERRIDE, KModifier.ABSTRACT)
            .addParameter(
                "query",
                ClassName("androidx.sqlite.db", "SupportSQLiteQuery")
            )
            .returns(
                ClassName(
                    "kotlinx.coroutines.flow",
                    "Flow"
                ).parameterizedBy(
                    ClassName("kotlin.collections", "List")
                        .parameterizedBy(baseclassName)
                )
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                    .addMember("observedEntities = [%T::class]", baseclassName)
                    .build()
            )
            .build()

        // queryExt maps rows to the Ext class, so observedEntities lists the Ext class plus every
        // related class; a change in any of them re-emits the Flow.
        val queryExtBuilder = FunSpec.builder("queryExt")
            .addModifiers(KModifier.OVERRIDE, KModifier.ABSTRACT)
            .addParameter(
                "query",
                ClassName("androidx.sqlite.db", "SupportSQLiteQuery")
            )
            .returns(
                ClassName("kotlinx.coroutines.flow", "Flow")
                    .parameterizedBy(
                        ClassName("kotlin.collections", "List")
                            .parameterizedBy(baseclassExtName)
                    )
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                    .addMember(
                        "observedEntities = [${obsStr}]",
                        *(listOf(baseclassExtName) + relatedList.map {
                            // Each related entry becomes a ClassName from its packageName and
                            // simpleName, kept in relatedList order so the placeholders in obsStr
                            // line up.
                            ClassName(it.packageName, it.simpleName)
                        }).toTypedArray()
                    )
                    .build()
            )
            .build()


        // queryRes:

        val resExtClassName = ClassName(resultExtEntity.substringBeforeLast("."), resultExtEntity.substringAfterLast("."))

        // The generated repository's generateReport calls queryRes. Its row type comes from
        // splitting resultExtEntity at the last dot: com.app.SalesResultExt gives package com.app
        // and simple name SalesResultExt.
        val queryResExtBuilder = FunSpec.builder("queryRes")
            .addModifiers(KModifier.OVERRIDE, KModifier.ABSTRACT)
            .addParameter(
                "query",
                ClassName("androidx.sqlite.db", "SupportSQLiteQuery")
            )
            .returns(
                ClassName("kotlinx.coroutines.flow", "Flow")
                    .parameterizedBy(
                        ClassName("kotlin.collections", "List")
                            .parameterizedBy(resExtClassName)
                    )
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                    .addMember(
                        "observedEntities = [%T::class]",
                        resExtClassName
                    )
                    .build()
            )
            .build()


        // The class and its Ext are given as ClassNames with an empty package, so they are written
        // as bare simple names in the type arguments. The result Ext type keeps its real package.
        val daoObject = TypeSpec.interfaceBuilder(DaoName)
            .addModifiers(KModifier.PUBLIC)
            .addAnnotation(ClassName("androidx.room", "Dao"))
            .addSuperinterface(ClassName("io.github.vallevex.composeentity.reports.base", "ReportDao")
                .parameterizedBy(resExtClassName, ClassName("", name), ClassName("", entityExtName))
            )
            .addFunction(queryBuilder)
            .addFunction(queryExtBuilder)
            .addFunction(queryResExtBuilder)
            .build()
        return daoObject
    }

    /**
     * Returns <Class>Repository(dao), extending CommonReportRepository over the class, its Ext,
     * the result Ext and the DAO, with dao passed to the superclass constructor. myClass is
     * overridden with the class literal and tableName with the registered table name as a string
     * literal. The two functions from generateReport are then added, built from the current query
     * and groups fields.
     */
    override fun generateRepository(clazz: KSClassDeclaration): TypeSpec {
        val className = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val repositoryName = "${className}Repository"
        val daoClassName = "${className}Dao"

        val repositoryClass = TypeSpec.classBuilder(repositoryName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("dao", ClassName(packageName, daoClassName))
                    .build()
            )
            .superclass(
                ClassName(
                    "io.github.vallevex.composeentity.reports.base",
                    "CommonReportRepository"
                ).parameterizedBy(
                    ClassName(packageName, className),
                    ClassName(packageName, "${className}Ext"),
                    ClassName("",resultExtEntity),
                    ClassName(packageName, daoClassName)
                )
            )
            .addSuperclassConstructorParameter("dao")
            .addProperty(
                PropertySpec.builder(
                    "myClass",
                    KClass::class.asClassName().parameterizedBy(
                        ClassName(packageName, className)
                    )
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("${className}::class")
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "tableName",
                    String::class.asTypeName()
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("\"${EntityTableNames.getByClassName(className)?.entityTableName}\"")
                    .build()
            )

            // Special methods: -----   getQuery and generateReport:


            generateReport().let { build ->
                repositoryClass.addFunction(build.first)
                // The pair is (getQuery, generateReport); both are added because the generated
                // generateReport calls getQuery.
                repositoryClass.addFunction(build.second)
            }


        return repositoryClass.build()
    }

    /**
     * The generated getQuery wraps resultConditions in a Filter. Filter.buildQuery adds the
     * conditions and collects bind parameters for the result entity class, and only then is the
     * GROUP BY text appended, so grouping follows the conditions as SQL requires. Each call
     * therefore builds a fresh SimpleSQLiteQuery from the conditions current at that moment.
     */
    fun generateReport() : Pair<FunSpec,FunSpec>  {
        val resExtClassName = ClassName(resultExtEntity.substringBeforeLast("."), resultExtEntity.substringAfterLast("."))

        // The query goes in as a string literal (%S). The groups text is pasted inside a generated
        // raw string and passed through addStatement. So it must not contain a triple quote, a '$'
        // is read as a template in the generated code, and a '%' is read as a KotlinPoet placeholder.
        val getQuery = FunSpec.builder("getQuery")  // OVERRIDE
            .addModifiers(KModifier.OVERRIDE)
            .returns(
                ClassName("androidx.sqlite.db", "SimpleSQLiteQuery")
            )
            .addStatement("val filter = io.github.vallevex.composeentity.daemons.Filter(resultConditions)")
            .addStatement("val queryText = %S", query)
            .addStatement("val (qt1, params) = filter.buildQuery(queryText, ${resultEntity}::class)")
            .addStatement("val qt2 = qt1 + \"\"\"${groups}\"\"\"")
            .beginControlFlow("if (params.isNotEmpty())")
            .endControlFlow()
            .addStatement("return androidx.sqlite.db.SimpleSQLiteQuery(qt2, params)")
            .build()

        // The return type has to match queryRes from generateDao; both are Flow<List<result Ext>>
        // built from the same split of resultExtEntity.
        val generateReport = FunSpec.builder("generateReport")  // OVERRIDE
            .addModifiers(KModifier.OVERRIDE)
            .returns(
                ClassName("kotlinx.coroutines.flow", "Flow")
                    .parameterizedBy(
                        ClassName("kotlin.collections", "List")
                            .parameterizedBy(resExtClassName)
                    )
            )
            .addStatement("return dao.queryRes(getQuery())")
            .build()

        return Pair(getQuery, generateReport)
    }

    /**
     * Returns <Class>ViewModel(repository) extending ReportViewModel over six types: result
     * entity, result Ext, class, class Ext, DAO and repository. The repository is both an override
     * property and the superclass constructor argument. resClass is an overridable var starting at
     * the result Ext class literal. fieldDescriptions starts as an empty mutable map, and each new
     * instance runs an init block setting IsInitialized to false.
     */
    override fun generateViewModel(clazz: KSClassDeclaration): TypeSpec {
        val className = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val viewModelName = "${className}ViewModel"
        val repositoryClassName = "${className}Repository"
        val daoClassName = "${className}Dao"

        val viewModelClass = TypeSpec.classBuilder(viewModelName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("repository", ClassName(packageName, repositoryClassName))
                    .build()
            )
            .addProperty(
                PropertySpec.builder(
                    "repository",
                    ClassName(packageName, repositoryClassName)
                )
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("repository")
                    .build()
            )
            .superclass(
                ClassName(
                    "io.github.vallevex.composeentity.reports.base",
                    "ReportViewModel"
                ).parameterizedBy(
                    ClassName("",resultEntity),
                    ClassName("",resultExtEntity),
                    ClassName(packageName, className),
                    ClassName(packageName, "${className}Ext"),
                    ClassName(packageName, daoClassName),
                    ClassName(packageName, repositoryClassName),)
            )
            .addSuperclassConstructorParameter("repository")
            .addProperty(
                PropertySpec.builder("resClass", KClass::class.asClassName().parameterizedBy(ClassName("", resultExtEntity)))
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("${resultExtEntity}::class")
                    .mutable(true)
                    .build()
            )
            .addProperty(
                PropertySpec.builder("fieldDescriptions", ClassName("kotlin.collections", "MutableMap")
                    .parameterizedBy(
                        String::class.asTypeName(),
                        ClassName("io.github.vallevex.composeentity.daemons", "_BaseDescribeFormElement")
                    ))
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

        return viewModelClass
    }

    override fun generateHiltModule(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {
        val log = environment.logger
        val className = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val objectSpec = TypeSpec.objectBuilder("ReferenceModule$className")
            .addAnnotation(AnnotationSpec.builder(ClassName("dagger", "Module")).build())
            .addAnnotation(
                AnnotationSpec.builder(ClassName("dagger.hilt", "InstallIn"))
                    .addMember("%T::class", ClassName("dagger.hilt.components", "SingletonComponent"))
                    .build()
            )
            // 1. Provide Dao
            .addFunction(
                FunSpec.builder("provide${className}Dao")
                    .addAnnotation(ClassName("dagger", "Provides"))
                    .addModifiers(KModifier.PUBLIC)
                    .addParameter(
                        "database",
                        ClassName("io.github.vallevex.composeentity_ksp.db", "AppDatabase")
                    )
                    .returns(ClassName(packageName, "${className}Dao"))
                    .addStatement("return database.${className.toLowerCaseFirstChar()}Dao()")
                    .build()
            )
            // 2. Provide Repository
            .addFunction(
                FunSpec.builder("provide${className}Repository")
                    .addAnnotation(ClassName("dagger", "Provides"))
                    .addModifiers(KModifier.PUBLIC)
                    .addParameter("dao", ClassName(packageName, "${className}Dao"))
                    .returns(ClassName(packageName, "${className}Repository"))
                    .addStatement("return ${className}Repository(dao)")
                    .build()
            )
            .build()

        // The FileSpec is named ReferenceModule<Class>, but the created file takes its name from
        // objectFileName without .kt. For example, SalesReport gives SalesReportHiltModule.kt
        // holding object ReferenceModuleSalesReport.
        val fileSpec = FileSpec.builder(packageName, "ReferenceModule$className")
            .addType(objectSpec)
            .build()


        //---Save The Module KT --------------------------------------------
        val objectFileName = "${className}HiltModule.kt"

        // Dependencies(false, …) ties the output to the annotated class's source file without
        // aggregating. Any exception here is swallowed, including the NullPointerException from
        // containingFile!! for a class with no source file.
        try {
            environment.codeGenerator.createNewFile(
                Dependencies(false, clazz.containingFile!!),
                packageName,
                objectFileName.removeSuffix(".kt")
            ).bufferedWriter(Charsets.UTF_8).use {
                fileSpec.writeTo(it)
            }
        } catch (e: Exception) {
            // write failures are ignored
        }
        // Logged whether or not the write succeeded.
        celog(log,"--- --- ---   HiltModule ReferenceModule$className generated ")

        return objectSpec
    }

    /**
     * Returns a public property <class>ViewModel delegated by lazy. Its block builds
     * <Class>ViewModelFactory from a DependenciesProvider member and calls create(). The view
     * model is therefore built on first access and reused afterwards, so DependenciesProvider must
     * be ready by that first read.
     */
    override fun generateGlobalObject(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): PropertySpec  {
        val className = clazz.simpleName.asString()
        val classNameSmall = className.toLowerCaseFirstChar()
        val packageName = clazz.packageName.asString()

        // The member read from DependenciesProvider is <Class>Repository passed through
        // toLowerCaseFirstChar.
        val repositoryFunctionName = "${className}Repository".toLowerCaseFirstChar()

        // Main variable string (ViewModel):
        val globalObjectViewModelClassName = ClassName(packageName, "${className}ViewModel")

        // ViewModelFactory Class name
        val viewModelFactoryClassName = ClassName(packageName, "${className}ViewModelFactory")

        val dependenciesProviderClassName = ClassName("io.github.vallevex.composeentity_ksp.db", "DependenciesProvider")


        val appGlobalTypeProperty = PropertySpec.builder(
            "${classNameSmall}ViewModel",
            globalObjectViewModelClassName
        )
            .addModifiers(KModifier.PUBLIC)
            .delegate(
                CodeBlock.builder()
                    .beginControlFlow("lazy")
                    .addStatement(
                        "%T(%T.${repositoryFunctionName}).create()",
                        viewModelFactoryClassName,
                        dependenciesProviderClassName
                    )
                    .endControlFlow()
                    .build()
            )
            .build()

        return appGlobalTypeProperty
    }

    /**
     * Returns only a signature: an abstract provide<Class>ViewModel with no parameters or
     * annotations, returning the generated view model type.
     */
    override fun generateGlobalHILT(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): FunSpec  {
        val className = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()

        val hiltViewModelFun = FunSpec.builder("provide${className}ViewModel")
            .returns(ClassName(packageName, "${className}ViewModel"))
            .addModifiers(KModifier.ABSTRACT)
            .build()

        return hiltViewModelFun
    }

    /**
     * Returns a plain class <Class>ViewModelFactory that keeps the repository private. Its
     * create() builds a new view model from that repository on every call; the lazy property from
     * generateGlobalObject makes that call on first access.
     */
    override fun generateViewModelFactory(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {

        val className = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()

        val viewModelFactoryName = "${className}ViewModelFactory"
        val repositoryClassName = ClassName(packageName, "${className}Repository")
        val viewModelClassName = ClassName(packageName, "${className}ViewModel")

        // ViewModelFactory Class



        val viewModelFactoryClass = TypeSpec.classBuilder(viewModelFactoryName)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("repository", repositoryClassName)
                    .build()
            )
            .addProperty(
                PropertySpec.builder("repository", repositoryClassName, KModifier.PRIVATE)
                    .initializer("repository")
                    .build()
            )
            .addFunction(
                FunSpec.builder("create")
                    .returns(viewModelClassName)
                    .addStatement("return %T(repository)", viewModelClassName)
                    .build()
            )
            .build()

        return viewModelFactoryClass


    }

    /**
     * Uses RefUI from the references base package as superclass and the report settings button
     * set. From this instance it passes only showConditionsField, which stays true if
     * generateExtClass has not run.
     */
    override fun generateUI(clazz: KSClassDeclaration,environment: SymbolProcessorEnvironment) : TypeSpec {

        val superclassPackage = "io.github.vallevex.composeentity.references.base"
        val superclass = "RefUI"
        val buttonSetClass = "io.github.vallevex.composeentity.reports.base.ReportSettingsButtonsSet"

        return UIReportGenerator.generateUI(clazz,environment,superclassPackage,superclass, buttonSetClass,showConditionsField)
    }
}
