/*
 * Builds KotlinPoet declarations for one annotated entity class: an extension data class, a Room
 * DAO interface, a repository, a view model, its factory, a lazy global view model property, a
 * Hilt provider function and module, and a Compose UI class. Each method reads only the entity's
 * simple name and package and derives every other name by suffix, so the generated pieces find
 * each other by name: the DAO feeds the repository, the repository feeds the view model and
 * factory, the global property uses the factory, and the UI reads that global property. Most
 * methods only return specs for the caller to place; generateHiltModule also writes its own file.
 * generateViewModel and generateUI both look the entity up in EntityTableNames; only the UI path
 * throws when it is missing.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.daemons.UIGenerator
import io.github.vallevex.composeentity_ksp.entity.EntityDescriber
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames
import java.nio.charset.Charset
import java.util.Locale

/**
 * Every generator method is stateless apart from the logger fields, so the methods can be called
 * in any order for the same entity, as long as the names they derive stay in step with each other.
 */
class FreeGeneratorCe : InterfaceObjectGeneratorCe {
    /**
     * Set only by generateExtClass; reading it before that call throws, and generateHiltModule
     * uses its own local logger instead.
     */
    lateinit var logg: KSPLogger

    override fun generateExtClass(
        entityClass: KSClassDeclaration,
        environment: SymbolProcessorEnvironment):TypeSpec{

        logg = environment.logger
        val entityName = entityClass.simpleName.asString()
        val packageName = entityClass.packageName.asString()
        val extClassName = entityClass.simpleName.asString() + "Ext"
        // For an entity com.x.Person this yields the supertype FreeBaseEntityExt<com.x.Person>,
        // with the entity's own package kept so the generic argument resolves.
        val extClassTypeName = ClassName("io.github.vallevex.composeentity.free.base","FreeBaseEntityExt")
        val entityClassTypeName = ClassName(packageName, entityName)
        val superClassTypeName = extClassTypeName.parameterizedBy(entityClassTypeName)

        // Because the property initializer is the same-named constructor parameter, KotlinPoet
        // folds it into the constructor, giving roughly data class PersonExt(override var link:
        // Person) : FreeBaseEntityExt<Person>(link); a data class needs that constructor property.
        val extClassBuilder = TypeSpec.classBuilder(extClassName)
            .addModifiers(KModifier.DATA)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("link", entityClassTypeName)
                    .build())
            .addProperty(PropertySpec.builder("link", entityClassTypeName)
                .mutable(true)
                .initializer("link")
                .addModifiers(KModifier.OVERRIDE)
                .build())
            .superclass(superClassTypeName)
            .addSuperclassConstructorParameter("link")
            .build()

        return extClassBuilder
    }

    override fun generateDao(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val daoName = "${entityName}Dao"

        // The single member of the generated DAO: a Room raw-query method taking
        // SupportSQLiteQuery and returning a Cursor, marked override because it implements a
        // member declared on FreeTopDao.
        val queryMethodFree = FunSpec.builder("queryFree")
            .addModifiers(KModifier.OVERRIDE)
            .addModifiers(KModifier.ABSTRACT)
            .addParameter("query", ClassName("androidx.sqlite.db", "SupportSQLiteQuery"))
            .returns(ClassName("android.database", "Cursor"))
            .addAnnotation(
                AnnotationSpec.builder(ClassName("androidx.room", "RawQuery")).build()
            )
            .build()

        // The DAO is emitted as an interface in no package of its own; callers must place it so
        // that it matches the ClassName(package, "<Entity>Dao") used by the repository and Hilt
        // module.
        val classSpec = TypeSpec.interfaceBuilder(daoName)
            .addModifiers(KModifier.PUBLIC)
            .addAnnotation(ClassName("androidx.room", "Dao"))
            .addSuperinterface(ClassName("io.github.vallevex.composeentity.free.base", "FreeTopDao"))
            .addFunction(queryMethodFree)
            .build()

        return classSpec
    }

    // Генерация класса репозитория
    override  fun generateRepository(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName= clazz.packageName.asString()
        val repoName = "${entityName}Repository"
        val daoName = "${entityName}Dao"

        // Refers to the DAO by the same "<Entity>Dao" name generateDao produces, in the entity's
        // package.
        val cnDao = ClassName(packageName,daoName)
        val baseRepoDAOClassName = ClassName("io.github.vallevex.composeentity.free.base", "FreeRepository")

        // The dao parameter is only forwarded to the FreeRepository constructor and is not stored
        // as a property of the subclass.
        val repositoryClassSpec = TypeSpec.classBuilder(repoName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(FunSpec.constructorBuilder()
                .addParameter("dao", cnDao)
                .build())
            .superclass(baseRepoDAOClassName)
            .addSuperclassConstructorParameter("dao")
            .build()

        return repositoryClassSpec
    }

    override  fun generateViewModel(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName= clazz.packageName.asString()
        val vmClassName = "${entityName}ViewModel"
        val repoName = "${entityName}Repository"

        val cnRepo = ClassName(packageName,repoName)

        // Looked up by simple name, so two entities with the same simple name in different
        // packages share one describer.
        val entity  = EntityTableNames.getByClassName(entityName)
        // A missing describer gives "Report". A blank label is kept as it is.
        val reportName: String = entity?.label ?: "Report"

        val baseViewModelClassName =
            ClassName("io.github.vallevex.composeentity.free.base", "FreeReportResultViewModel")

        // The repository parameter becomes an override val and is also passed to the superclass
        // constructor; reportName is emitted through %S, so quotes or backslashes in the label are
        // escaped into a valid string literal.
        val viewModelClassSpec = TypeSpec.classBuilder(vmClassName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(FunSpec.constructorBuilder()
                .addParameter("repository", cnRepo)
                .build())
            .addProperty(
                PropertySpec.builder("repository",cnRepo)
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("repository")
                    .build()
            )
            .superclass(baseViewModelClassName)
            .addSuperclassConstructorParameter("repository")
            .addProperty(
                PropertySpec.builder("reportName",String::class)
                    .addModifiers(KModifier.OVERRIDE)
                    .initializer("%S",reportName)
                    .build()
            )
            .build()

        return viewModelClassSpec
    }

    override  fun generateHiltModule(clazz: KSClassDeclaration,environment: SymbolProcessorEnvironment): TypeSpec {
        // Shadows the logg field, so this method works even if generateExtClass was never called.
        val logg = environment.logger
        val entityName = clazz.simpleName.asString()
        val packageName= clazz.packageName.asString()
        // The object is named ReferenceModule<Entity>, e.g. ReferenceModulePerson, while the file
        // written below is named PersonHiltModule.
        val modName = "ReferenceModule$entityName"
        val repoName = "${entityName}Repository"
        val daoName = "${entityName}Dao"

        // The DAO provider calls a method on AppDatabase whose name is the entity name passed
        // through toLowerCaseFirstChar plus "Dao"; AppDatabase must declare exactly that method,
        // and the repository provider wraps the DAO in <Entity>Repository.
        val module  = TypeSpec.objectBuilder(modName)
            .addAnnotation(AnnotationSpec.builder(ClassName("dagger", "Module")).build())
            .addAnnotation(
                AnnotationSpec.builder(ClassName("dagger.hilt","InstallIn"))
                .addMember("%T::class",ClassName("dagger.hilt.components","SingletonComponent"))
                .build())
            .addFunction(FunSpec.builder("provide${entityName}Dao")
                .addAnnotation(ClassName("dagger", "Provides"))
                .addModifiers(KModifier.PUBLIC)
                .addParameter("database",ClassName("io.github.vallevex.composeentity_ksp.db", "AppDatabase"))
                .returns(ClassName(packageName,daoName))
                .addStatement("return database.${entityName.toLowerCaseFirstChar()}Dao()")
                .build())

            .addFunction(FunSpec.builder("provide${entityName}Repository")
                .addAnnotation(ClassName("dagger", "Provides"))
                .addModifiers(KModifier.PUBLIC)
                .addParameter("dao",ClassName(packageName,daoName))
                .returns(ClassName(packageName,repoName))
                .addStatement("return ${entityName}Repository(dao)")
                .build()
            )
            .build()

// Генерация и сохранение файла
        val file = FileSpec.builder(packageName, modName)
            .addType(module)
            .build()
        // The name has no .kt suffix, so removeSuffix below leaves it unchanged.
        val fileNameObj = "${entityName}HiltModule"

        try {
            // Non-aggregating dependency on the entity's source file only; checkNotNull throws
            // IllegalStateException when the declaration has no containing file, which the catch
            // below absorbs.
            val dependencies = Dependencies(false, checkNotNull(clazz.containingFile))
            // createNewFile fails if the same package and name are created twice in one processing
            // run, and that failure also lands in the catch.
            val outputStream = environment.codeGenerator.createNewFile(
                dependencies,
                packageName,
                fileNameObj.removeSuffix(".kt")
            )

            // use closes the writer and the underlying KSP output stream even if writeTo throws.
            outputStream.bufferedWriter(Charset.forName("UTF-8")).use { writer  ->
                file.writeTo(writer)
            }
        } catch (e: Exception) {
            // Write errors are ignored
        }
        // Runs whether or not the write above succeeded.
        celog(logg,"--- --- ---   HiltModule $modName generated ")

        return module
    }

    // Ленивое свойство ViewModel без HILT
    override fun generateGlobalObject(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): PropertySpec {
        // The generated property is roughly public val personViewModel: PersonViewModel by lazy {
        // PersonViewModelFactory(DependenciesProvider.personRepository).create() }, so the view
        // model is built on first access and reused afterwards.
        val entityName = clazz.simpleName.asString()
        val entityNameSmallCased = entityName.toLowerCaseFirstChar()
        val packageName = clazz.packageName.asString()
        val repositoryName = "${entityName}Repository"
        // DependenciesProvider must expose a property with exactly this name, e.g.
        // personRepository, because it is spliced into the code as raw text, not as a resolved
        // member.
        val repositoryNameSmallCased = repositoryName.toLowerCaseFirstChar()
        val viewModelClassName = ClassName(packageName, "${entityName}ViewModel")
        val factoryClassName = ClassName(packageName, "${entityName}ViewModelFactory")
        val cnDependenciesProvider = ClassName("io.github.vallevex.composeentity_ksp.db", "DependenciesProvider")

        val appGlobalType = PropertySpec.builder(
            name = "${entityNameSmallCased}ViewModel",
            type = viewModelClassName
        )
            .addModifiers(KModifier.PUBLIC)
            .delegate(
                CodeBlock.builder()
                    .beginControlFlow("lazy")
                    .addStatement("%T(%T.$repositoryNameSmallCased).create()",factoryClassName, cnDependenciesProvider)
                    .endControlFlow()
                    .build()
            )
            .build()



        return appGlobalType
    }

    override fun generateGlobalHILT(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): FunSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val viewModelClassName = "${entityName}ViewModel"

        // Has no body and no parameters; because it is abstract, the caller must add it to an
        // abstract class or interface.
        val providerFun = FunSpec.builder("provide${entityName}ViewModel")
            .returns(ClassName(packageName, viewModelClassName))
            .addModifiers(KModifier.ABSTRACT)
            .build()


        return providerFun
    }

    // Генерация Factory
    override fun generateViewModelFactory(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val factoryClassName = "${entityName}ViewModelFactory"
        val repositoryClassName = ClassName(packageName, "${entityName}Repository")
        val viewModelClassName = ClassName(packageName, "${entityName}ViewModel")

        // create() builds a new view model on every call; only generateGlobalObject's lazy
        // delegate keeps a single instance.
        val factoryClass = TypeSpec.classBuilder(factoryClassName)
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

        return factoryClass
    }

    override fun generateUI(clazz: KSClassDeclaration, environment: SymbolProcessorEnvironment) : TypeSpec {
        // Fixes the UI superclass to RefUI from the references base package and passes the icon
        // button set class by fully qualified name.
        return generateUI(clazz, environment, "io.github.vallevex.composeentity.references.base", "RefUI", "io.github.vallevex.composeentity.references.base.ReferenceIconButtonsSet")
    }

    private fun generateUI(
        entityClass: KSClassDeclaration,
        environment: SymbolProcessorEnvironment,
        superClassPackage: String,
        superClass: String,
        iconButtonsSetClass: String
    ) : TypeSpec {
        // Set before UIGenerator's generator calls at the end of this method, since those calls
        // run after this assignment.
        UIGenerator.logger = environment.logger

        val entityName =entityClass.simpleName.asString()
        // Locale.ROOT keeps the result independent of the build machine's locale, e.g. Person
        // becomes person.
        val entityNameSmallCased = entityName.replaceFirstChar { it.lowercase(Locale.ROOT) }

        val extClassName = "${entityName}UI"

        // Unlike generateViewModel, which falls back to "Report", a missing describer here stops
        // generation with IllegalStateException.
        val entityDescriber: EntityDescriber = EntityTableNames.getByClassName(entityName) ?: throw IllegalStateException("EntityDescriber not found for $entityName")

        // Must equal the global property name from generateGlobalObject, because the generated
        // viewModelFree property reads AppGlobalCE.<name> and casts it to
        // FreeReportResultViewModel.
        val entityViewModelInstance = "${entityNameSmallCased}ViewModel"

        // Получаем формулировку из EntityTableNames
        val formTitle = entityDescriber.label.takeIf { !it.isBlank() && it != "Undefined" }
            ?: "The $entityName"

        // Базовый класс для конструктора
        val classBuilder = TypeSpec.classBuilder(extClassName)
            .primaryConstructor(FunSpec.constructorBuilder().build())
            .superclass(ClassName(superClassPackage, superClass))

            .addProperty(
                PropertySpec.builder("viewModelFree", ClassName("io.github.vallevex.composeentity.free.base","FreeReportResultViewModel"))
                    .initializer("io.github.vallevex.composeentity_ksp.AppGlobalCE.$entityViewModelInstance as FreeReportResultViewModel")
                    .mutable()
                    .build()
            )

            .addProperty(
                PropertySpec.builder("viewModel", ClassName("io.github.vallevex.composeentity.daemons","_BaseFormVM"))
                    .addModifiers(KModifier.OVERRIDE)
                    .mutable()
                    .getter(FunSpec.getterBuilder().addStatement("TODO(\"Not yet implemented\")").build())
                    .setter(
                        FunSpec.setterBuilder()
                            .addParameter("value",
                                ClassName("io.github.vallevex.composeentity.daemons","_BaseFormVM")
                            )
                            .addStatement("return").build()
                    )

                    .build()
            )

        // Finds the annotation by short name only, so any annotation named CeFree matches
        // regardless of its package; each argument falls back to its default when absent or of
        // another type.
        fun generateMainScreenListFun_ce() : FunSpec{
            // Получаем аннотацию CeFree и её аргументы
            val ceFreeAnnotation = entityClass.annotations.firstOrNull { it.shortName.asString() == "CeFree" }

            // Значения из аннотации, с запасными значениями по умолчанию
            val onResult = ceFreeAnnotation?.arguments
                ?.firstOrNull { it.name?.asString() == "onResult" }
                ?.value as? String
                ?: "io.github.vallevex.composeentity.daemons.AutoDisplayCursorResult" // Запасное значение

            // A blank onResult, such as an empty default, is treated like a missing one.
            val onResultFixed = if (onResult.isBlank()) {
                "io.github.vallevex.composeentity.daemons.AutoDisplayCursorResult"
            } else {
                onResult
            }

            val fields = ceFreeAnnotation?.arguments
                ?.firstOrNull { it.name?.asString() == "fields" }
                ?.value as? String
                ?: "" // Запасное значение

            // Only the exact empty string becomes the literal null; otherwise the text is emitted
            // as a call, e.g. fields "myFields" becomes myFields (), so it must name a callable
            // visible from the generated file.
            val fieldsFixed = if (fields == "") {
                "null"
            } else {
                fields+" ()"
            }

            // Both Boolean flags are spliced in as the literals true or false.
            val withRowNumber = ceFreeAnnotation?.arguments
                ?.firstOrNull { it.name?.asString() == "withRowNumber" }
                ?.value as? Boolean
                ?: false // Запасное значение

            val alternatingRowColors = ceFreeAnnotation?.arguments
                ?.firstOrNull { it.name?.asString() == "alternatingRowColors" }
                ?.value as? Boolean
                ?: false // Запасное значение

            // For Person with no annotation arguments and a blank label this emits
            // queryResult?.let {
            // io.github.vallevex.composeentity.daemons.AutoDisplayCursorResult(it, "The Person",
            // null, false, false) }; the title is the describer label unless it is blank or
            // "Undefined". onResult and fields go in as raw text, not %T, so no imports are added
            // for them.
            return FunSpec.builder("MainScreenList")
                .addModifiers(KModifier.OVERRIDE)
                .addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
                .addStatement("initMe()")
                .addStatement("val queryResultState = viewModelFree.queryResult.collectAsState()")
                .addStatement("val queryResult= queryResultState.value")
                .addStatement("queryResult?.let { $onResultFixed(it, %S, $fieldsFixed, ${withRowNumber}, ${alternatingRowColors}) }",formTitle)
                .build()
        }

        val mainScreenListFun_ce = generateMainScreenListFun_ce()

        // Ignores isNew and id and only shows the form title after initMe().
        val addEditScreen = FunSpec.builder("AddEditScreen")
            .addModifiers(KModifier.OVERRIDE) // Переопределение абстрактной функции
            .addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
            .addParameter("isNew", Boolean::class)
            .addParameter("id", Long::class)
            .addStatement("initMe()")
            .addStatement("Text(text=%S)", formTitle)
            .build()

        // The body is a single Kotlin comment line, so initMe() does nothing in the generated
        // class.
        val initMe = FunSpec.builder("initMe")
            .addModifiers(KModifier.OVERRIDE)
            .addAnnotation(ClassName("androidx.compose.runtime", "Composable"))
            .addStatement("//Don't worry, let the code be free like me!")
            .build()

        // The two detail screen functions come from UIGenerator and are built from the same
        // describer and title as the list screen.
        return classBuilder
               .addFunction(mainScreenListFun_ce)
               .addFunction(addEditScreen)
               .addFunction(UIGenerator.withDetailsViewScreenFunGenerate(entityDescriber,formTitle))
               .addFunction(UIGenerator.generateDetailsScreen(entityDescriber))
                 .addFunction(initMe)
            .build()
    }
}
