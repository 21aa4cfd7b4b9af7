/*
 * Turns an annotated entity class into KotlinPoet specs for its reference stack: an extension data
 * class, a Room DAO interface, a repository, a ViewModel with its factory, a Hilt module, a lazily
 * built global ViewModel property, an abstract provider function and a UI type. Every generated
 * name is the entity's simple name plus a fixed suffix (Ext, Dao, Repository, ViewModel,
 * ViewModelFactory), and the generated types refer to one another only through these names in the
 * entity's own package, so the suffixes must stay the same across all methods. Most methods just
 * return a spec for the caller to place in a file; generateHiltModule also writes its own source
 * file through the KSP code generator.
 */
package io.github.vallevex.composeentity_ksp.base

import com.google.devtools.ksp.processing.CodeGenerator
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
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.asTypeName
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import io.github.vallevex.composeentity_ksp.daemons.UIGenerator
import io.github.vallevex.composeentity_ksp.daemons.celog
import io.github.vallevex.composeentity_ksp.daemons.generateExtDataClass
import io.github.vallevex.composeentity_ksp.entity.EntityTableNames
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlin.reflect.KClass

class ReferenceGeneratorCe : InterfaceObjectGeneratorCe {
    /**
     * Assigned only in generateExtClass, so reading it before that method has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logg: KSPLogger

    override fun generateExtClass(
        entityClass: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        // Overwritten on every call, so it holds the logger from the most recent environment
        // passed in.
        logg = environment.logger

        // Delegates the whole class build to generateExtDataClass, passing the references.base
        // package and the simple name CommonReferenceExtEntity as the two extra arguments.
        return generateExtDataClass(
            entityClass,
            environment,
            "io.github.vallevex.composeentity.references.base",
            "CommonReferenceExtEntity"
        )
    }

    override fun generateDao(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val daoName = "${entityName}Dao"
        val extName = "${entityName}Ext"  // Имя класса расширения

        // Получаем информацию о таблице и связанных полях
        val info = EntityTableNames.getByClassName(entityName)
        // With no EntityTableNames entry for this entity, the list is empty and queryExt observes
        // one class only.
        val relatedFields = info?.relatedFields ?: emptyList()

        // Строим массив observedEntities
        val entitiesList = (listOf(entityName) + relatedFields)
            .joinToString(", ") { "%T::class" }

        // Основной метод для получения сущностей
        val queryMethod = FunSpec.builder("query")
            .addModifiers(KModifier.OVERRIDE ,KModifier.ABSTRACT)
            .addParameter("query", ClassName("androidx.sqlite.db", "SupportSQLiteQuery"))
            .returns(
                ClassName("kotlinx.coroutines.flow", "Flow").parameterizedBy(
                    ClassName("kotlin.collections", "List").parameterizedBy(
                        ClassName(packageName, entityName)
                    )
                )
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                    .addMember("observedEntities = [%T::class]", ClassName(packageName, entityName))
                    .build()
            )
            .build()

        // Метод для получения расширенных сущностей
        val queryExtMethod = FunSpec.builder("queryExt")
            .addModifiers(KModifier.OVERRIDE, KModifier.ABSTRACT)
            .addParameter("query", ClassName("androidx.sqlite.db", "SupportSQLiteQuery"))
            .returns(
                ClassName("kotlinx.coroutines.flow", "Flow").parameterizedBy(
                    ClassName("kotlin.collections", "List").parameterizedBy(
                        ClassName(packageName, extName)
                    )
                )
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("androidx.room", "RawQuery"))
                    .addMember(
                        "observedEntities = [$entitiesList]",
                        *(listOf(ClassName(packageName, extName)) + relatedFields.map {
                            // Each related field becomes a ClassName from its package and simple
                            // name and fills one %T in entitiesList in order; the first %T
                            // receives the Ext class, so there are 1 + relatedFields.size
                            // arguments, matching the 1 + relatedFields.size placeholders (two
                            // related fields give three of each).
                            ClassName(it.packageName, it.simpleName)
                        }).toTypedArray()
                    )
                    .build()
            )
            .build()

        // Создаем интерфейс DAO
        val daoInterface = TypeSpec.interfaceBuilder(daoName)
            .addModifiers(KModifier.PUBLIC)
            .addAnnotation(
                ClassName("androidx.room", "Dao")
            )
            .addSuperinterface(
                ClassName("io.github.vallevex.composeentity.daemons", "SuperTopDAO")
                    .parameterizedBy(
                        ClassName(packageName, entityName),
                        ClassName(packageName, extName)
                    )
            )
            .addFunction(queryMethod)
            .addFunction(queryExtMethod)
            .build()

        // Room reads observedEntities to decide which table changes make each returned Flow emit
        // again: query observes only the entity, while queryExt observes every class listed in its
        // array.
        return daoInterface
    }


    /**
     * Produces class CountryRepository(dao: CountryDao) : SuperTopRepository<Country, CountryExt,
     * CountryDao>(dao), overriding myClass as Country::class and tableName as the entityTableName
     * found in EntityTableNames; if there is no entry, the string template turns the null into the
     * literal text "null".
     */
    override fun generateRepository(clazz: KSClassDeclaration): TypeSpec {

        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val repositoryName = "${entityName}Repository"
        // The DAO name must match the interface built in generateDao, since the constructor
        // parameter and the third type argument refer to it only by this name.
        val daoName = "${entityName}Dao"

        // Имена для сгенерированных классов
        val entityClassName = ClassName(packageName, entityName)


// Создание свойства tableName
        val entityDescriber = EntityTableNames.getByClassName(entityName)

        // Генерация класса репозитория
        val repositoryClass = TypeSpec.classBuilder(repositoryName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("dao", ClassName(packageName, daoName))
                    .build()
            )
            .superclass(
                ClassName(
                    "io.github.vallevex.composeentity.daemons",
                    "SuperTopRepository"
                )
                    .parameterizedBy(
                        entityClassName,
                        ClassName(packageName, "${entityName}Ext"),
                        ClassName(packageName, "${entityName}Dao")
                    )
            )
            .addSuperclassConstructorParameter("dao")
            .also { builder: TypeSpec.Builder ->
                builder
                    .addProperty(
                        PropertySpec.builder(
                            "myClass",
                            KClass::class.asClassName().parameterizedBy(entityClassName) // KClass<EntityName>
                        )
                            .addModifiers(KModifier.OVERRIDE)
                            .initializer("${entityName}::class")
                            .build()
                    )
                    .addProperty(
                        PropertySpec.builder(
                            "tableName", // Имя свойства
                            String::class.asTypeName() // Тип свойства
                        )
                            .addModifiers(KModifier.OVERRIDE) // Если это переопределение
                            .initializer("\"${entityDescriber?.entityTableName}\"") // Значение свойства
                            .build()
                    )
            }

            .build()

        // myClass is emitted as raw text rather than through %T, so Country::class resolves only
        // because the repository is placed in the entity's own package.
        return repositoryClass

    }

    /**
     * Produces class CountryViewModel(repository: CountryRepository) :
     * TopReferenceViewModel<Country, CountryExt, CountryDao, CountryRepository>(repository),
     * overriding fieldDescriptions with an empty mutable map from String to
     * _BaseDescribeFormElement.
     */
    override fun generateViewModel(clazz: KSClassDeclaration): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val viewModelName = "${entityName}ViewModel"
        val repositoryName = "${entityName}Repository"

        // Генерация класса ViewModel
        val viewModelClass = TypeSpec.classBuilder(viewModelName)
            .addModifiers(KModifier.PUBLIC)
            .primaryConstructor(
                FunSpec.constructorBuilder()
                    .addParameter("repository", ClassName(packageName, repositoryName))
                    .build()
            )
            .superclass(
                ClassName(
                    "io.github.vallevex.composeentity.references.base",
                    "TopReferenceViewModel"
                )
                    .parameterizedBy(
                        ClassName(packageName, entityName),
                        ClassName(packageName, "${entityName}Ext"),
                        ClassName(packageName, "${entityName}Dao"),
                        ClassName(packageName, repositoryName)
                    )
            )
            .addSuperclassConstructorParameter("repository")
            .also { builder: TypeSpec.Builder ->
                builder
                    .addProperty(
                        PropertySpec.builder(
                            "fieldDescriptions", // Имя свойства
                            ClassName("kotlin.collections", "MutableMap") // Тип свойства (MutableMap)
                                .parameterizedBy( // Параметры типа для MutableMap
                                    String::class.asTypeName(), // Тип ключа
                                    ClassName(
                                        "io.github.vallevex.composeentity.daemons", // Пакет для _BaseDescribeFormElement
                                        "_BaseDescribeFormElement" // Имя класса
                                    )
                                )
                        )
                            .addModifiers(KModifier.OVERRIDE) // Добавляем модификатор override
                            .initializer("mutableMapOf()")
                            .build()
                    )
                    .addInitializerBlock(
                        CodeBlock.builder()
                            .addStatement("IsInitialized = false") // Код блока инициализации
                            .build()
                    )
            }
            .build()

        // The init block's IsInitialized = false runs after the superclass constructor has
        // finished, so it replaces whatever value that constructor left, and the generated class
        // compiles only if the superclass exposes a mutable IsInitialized.
        return viewModelClass
    }

    override fun generateHiltModule(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        val logger = environment.logger
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()

        // The object name and the file name differ: for Country the object is
        // ReferenceModuleCountry, but the file is created as CountryHiltModule.kt.
        val hiltModuleName = "ReferenceModule$entityName"
        // The DAO accessor is called on AppDatabase as the entity name passed through
        // toLowerCaseFirstChar plus Dao, so the database class must declare a method with exactly
        // that name.
        val daoName = "${entityName}Dao"
        val repositoryName = "${entityName}Repository"

        // Генерация модуля Hilt
        val hiltModule = TypeSpec.objectBuilder(hiltModuleName)
            .addAnnotation(
                AnnotationSpec.builder(ClassName("dagger", "Module"))
                    .build()
            )
            .addAnnotation(
                AnnotationSpec.builder(ClassName("dagger.hilt", "InstallIn"))
                    .addMember("%T::class", ClassName("dagger.hilt.components", "SingletonComponent"))
                    .build()
            )
            .addFunction(
                FunSpec.builder("provide${entityName}Dao")
                    .addAnnotation(ClassName("dagger", "Provides"))
                    .addModifiers(KModifier.PUBLIC)
                    .addParameter(
                        "database",
                        ClassName("io.github.vallevex.composeentity_ksp.db", "AppDatabase")
                    )
                    .returns(ClassName(packageName, daoName))
                    .addStatement("return database.${entityName.toLowerCaseFirstChar()}Dao()")
                    .build()
            )
            .addFunction(
                FunSpec.builder("provide${entityName}Repository")
                    .addAnnotation(ClassName("dagger", "Provides"))
                    .addModifiers(KModifier.PUBLIC)
                    .addParameter("dao", ClassName(packageName, daoName))
                    .returns(ClassName(packageName, repositoryName))
                    .addStatement("return $repositoryName(dao)")
                    .build()
            )
            .build()

        // Создание файла
        val fileSpec = FileSpec.builder(packageName, hiltModuleName)
            .addType(hiltModule)
            .build()

        // Запись файла
        val moduleName = "${entityName}HiltModule.kt"
        // Any exception thrown in this block, whether from the !! below, from createNewFile or
        // while writing, is caught and discarded, and execution goes on to the log line and the
        // return in every case.
        try {
            val codeGenerator: CodeGenerator = environment.codeGenerator

            // KSP gives no containing file for declarations that come from compiled classes rather
            // than source, and the !! then throws.
            val containingFile = clazz.containingFile!!
            // A non-aggregating dependency on the entity's single source file ties this output to
            // that file alone for incremental processing.
            val dependencies = Dependencies(aggregating = false, containingFile)
            // createNewFile takes the file name without extension and adds .kt itself, which is
            // why the suffix is stripped here.
            val outputStream: OutputStream = codeGenerator.createNewFile(dependencies,packageName,moduleName.removeSuffix(".kt"))
            val writer = OutputStreamWriter(outputStream, Charsets.UTF_8)

            // use closes the buffered writer when the block ends, flushing it and closing the
            // OutputStreamWriter and KSP output stream beneath it.
            BufferedWriter(writer, DEFAULT_BUFFER_SIZE).use { bufferedWriter ->
                fileSpec.writeTo(bufferedWriter)
            }

        } catch (e: Exception) {
        }

        // Logged whether or not the write above succeeded.
        celog(logger, "--- --- ---   HiltModule $hiltModuleName generated ")
        return hiltModule
    }

    /**
     * Produces val countryViewModel: CountryViewModel by lazy {
     * CountryViewModelFactory(DependenciesProvider.<repository>).create() }, so the factory and
     * ViewModel are built on first access and that same instance is returned afterward.
     */
    override fun generateGlobalObject(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): PropertySpec {
        val entityName = clazz.simpleName.asString()
        val entityLowercase = entityName.toLowerCaseFirstChar()
        val packageName = clazz.packageName.asString()
        // Spliced into the code block as raw text, so DependenciesProvider must expose a member
        // named exactly this lowercased-first repository name.
        val repositoryName = "${entityName}Repository".toLowerCaseFirstChar()
        val viewModelClassName = ClassName(packageName, "${entityName}ViewModel")
        val factoryClassName = ClassName(packageName, "${entityName}ViewModelFactory")
        val dependenciesProviderClass =
            ClassName("io.github.vallevex.composeentity_ksp.db", "DependenciesProvider")

        // Построение свойства
        val entityViewModelProperty =
            PropertySpec.builder("${entityLowercase}ViewModel", viewModelClassName)
                .addModifiers(KModifier.PUBLIC)
                .delegate(
                    CodeBlock.builder()
                        .beginControlFlow("lazy")
                        .addStatement(
                            "%T(%T.$repositoryName).create()",
                            factoryClassName,
                            dependenciesProviderClass,
                        )
                        .endControlFlow()
                        .build()
                )
                .build()

        return entityViewModelProperty
    }

    /**
     * Returns an abstract provideCountryViewModel(): CountryViewModel with no body and no
     * annotations, so it is valid only inside an abstract class or interface assembled by the
     * caller.
     */
    override fun generateGlobalHILT(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): FunSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val hiltViewModelFun = FunSpec.builder("provide${entityName}ViewModel")
            .returns(ClassName(packageName, "${entityName}ViewModel"))
            .addModifiers(KModifier.ABSTRACT)
            .build()
        return hiltViewModelFun
    }

    /**
     * Produces class CountryViewModelFactory(repository: CountryRepository), holding the
     * repository as a private property, whose create() builds a new CountryViewModel from it on
     * every call; the lazy property from generateGlobalObject is what keeps a single instance.
     */
    override fun generateViewModelFactory(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        val entityName = clazz.simpleName.asString()
        val packageName = clazz.packageName.asString()
        val classString =  "${entityName}ViewModelFactory"
        val repoClazz = ClassName(packageName, "${entityName}Repository")
        val viewModelClassName = ClassName(packageName, "${entityName}ViewModel")

        // Построение класса
        val entityViewModelFactoryBuilder =
            TypeSpec.classBuilder(classString)
                .primaryConstructor(
                    FunSpec.constructorBuilder()
                        .addParameter("repository", repoClazz)
                        .build()
                )
                .addProperty(
                    PropertySpec.builder("repository", repoClazz)
                        .addModifiers(KModifier.PRIVATE)
                        .initializer("repository")
                        .build()
                )
                .addFunction(
                    FunSpec.builder("create")
                        .returns(viewModelClassName)
                        .addStatement("return %T(repository)", viewModelClassName)
                        .build()
                )
        // The constructor parameter and the private property share the name repository, so the
        // initializer copies the parameter into the property and create() reads that property.
        val entityViewModelFactoryClass = entityViewModelFactoryBuilder
            .build()

        return entityViewModelFactoryClass
    }

    override fun generateUI(
        clazz: KSClassDeclaration,
        environment: SymbolProcessorEnvironment
    ): TypeSpec {
        // Delegates to UIGenerator with the references.base package, the name RefUI and the fully
        // qualified ReferenceIconButtonsSet class, so the reference UI is built by the shared
        // generator from these three values.
        return UIGenerator.generateUI(
            clazz, environment, "io.github.vallevex.composeentity.references.base",
            "RefUI",
            "io.github.vallevex.composeentity.references.base.ReferenceIconButtonsSet"
        )
    }
}
