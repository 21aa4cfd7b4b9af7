/*
 * Checks the text that both processors write for a shop model covering every generator type. The
 * model also includes a GenerateDao class, hand-written and automatic migrations, select fields
 * and document register moves. Each test reads written files through KspRun.file or KspRun.type
 * and looks for exact fragments. Fragments include indentation and line breaks, so any change in
 * generated formatting fails here.
 */
package io.github.vallevex.composeentity_ksp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * One run of both processors over a shop's entities, one of each generator type; each test reads
 * what one job wrote.
 */
class ShopTest {

    /**
     * The compilation lives in the companion so it runs once, even though JUnit 5 makes a new
     * instance for every test.
     */
    companion object {
        /**
         * The source is built to separate cases. Product declares price before name while
         * positionOnForm puts name first, so the order test can tell them apart. Shelf is no
         * entity, Refund has only an income register, and PriceReport gives its own query while
         * StockReport relies on groups.
         */
        val run = KspRun(
            """
            package com.shop

            import androidx.room.Entity
            import androidx.room.ForeignKey
            import androidx.room.PrimaryKey
            import io.github.vallevex.composeentity.daemons.TransactionType
            import io.github.vallevex.composeentity_ksp.GenerateDao
            import io.github.vallevex.composeentity_ksp.base.*

            @DatabaseVersion(4)
            class ShopDb

            @DatabaseMigration(version = 2)
            object AddPrices

            @GenerateDao
            data class Note(var id: Long, var text: String)

            @Entity(tableName = "makers")
            @ObjectGeneratorCE(type = GeneratorType.Reference)
            data class Maker(@PrimaryKey var id: Long = 0, @FormFieldCE(label = "Title") var title: String = "")

            @Entity(tableName = "products")
            @ObjectGeneratorCE(type = GeneratorType.Reference, label = "Products")
            @MigrationEntityCE(migrationVersion = 2)
            data class Product(
                @PrimaryKey var id: Long = 0,
                @FormFieldCE(label = "Price", placeHolder = "@@price_hint", positionOnForm = 2, onChange = "onPrice")
                var price: Double = 0.0,
                @FormFieldCE(label = "@@product_name", positionOnForm = 1, condition = "NotEmpty", onEndEditing = "onName")
                var name: String = "",
                @FormFieldCE(type = "COMPOSABLE", customComposable = "Picture", positionOnForm = 3)
                var picture: String = "",
                @FormFieldCE(render = false) var code: String = "",
                @FormFieldCE(label = "Maker", type = "SELECT", related = true, relatedEntityClass = Maker::class, positionOnForm = 4)
                var makerId: Long = 0,
            )

            @Entity(tableName = "sales")
            @ObjectGeneratorCE(type = GeneratorType.Document, label = "Sales", hasDetails = true, detailsEntityClass = SaleLine::class)
            @DocumentDescriberCE(infoRegisters = [Prices::class], accumulationRegistersExpense = [Stock::class], documentType = 7)
            data class Sale(@PrimaryKey var id: Long = 0, @FormFieldCE(label = "Date", type = "DATE") var date: Long = 0)

            @Entity(tableName = "refunds")
            @ObjectGeneratorCE(type = GeneratorType.Document)
            @DocumentDescriberCE(accumulationRegistersIncome = [Stock::class], documentType = 8)
            data class Refund(@PrimaryKey var id: Long = 0)

            @Entity(
                tableName = "sale_lines",
                foreignKeys = [ForeignKey(entity = Sale::class, parentColumns = ["id"], childColumns = ["parentId"], onDelete = ForeignKey.CASCADE)]
            )
            @ObjectGeneratorCE(type = GeneratorType.Details, label = "Lines")
            @MigrationEntityCE(migrationVersion = 3)
            data class SaleLine(
                @PrimaryKey var id: Long = 0, var parentId: Long = 0, @FormFieldCE(label = "Gift") var gift: Boolean = false,
                var note: String? = null,
            )

            @Entity(tableName = "stock")
            @ObjectGeneratorCE(type = GeneratorType.AccumulationRegister, label = "Stock")
            @MigrationEntityCE(migrationVersion = 3)
            data class Stock(
                @PrimaryKey var id: Long = 0,
                @FormFieldCE(label = "Quantity") var quantity: Double = 0.0,
                var transactionType: TransactionType = TransactionType.UNDEFINED,
            )

            @Entity(tableName = "prices")
            @ObjectGeneratorCE(type = GeneratorType.InformationRegister, label = "Prices")
            data class Prices(
                @PrimaryKey var id: Long = 0, @FormFieldCE(label = "Price") var price: Double = 0.0,
                @FormFieldCE(type = "SELECT", relatedEntityClass = Shelf::class) var shelfId: Long = 0,
            )

            class Shelf(var id: Long = 0, var name: String = "")

            @Entity(tableName = "stock_report")
            @ObjectGeneratorCE(type = GeneratorType.Report, label = "Stock balance")
            @CeReport(resultEntity = Stock::class, groups = "quantity")
            data class StockReport(@PrimaryKey var id: Long = 0, @FormFieldCE(label = "Quantity", wrapInFilter = true) var quantity: Double = 0.0)

            @Entity(tableName = "price_report")
            @ObjectGeneratorCE(type = GeneratorType.Report)
            @CeReport(resultEntity = Prices::class, query = "SELECT * FROM prices WHERE price LIKE '1%'")
            data class PriceReport(@PrimaryKey var id: Long = 0)

            @ObjectGeneratorCE(type = GeneratorType.Free, label = "Totals")
            @CeFree(onResult = "ShowTotals", fields = "totalsFields", withRowNumber = true)
            data class Totals(var total: Double = 0.0)

            @Entity(tableName = "daily")
            @ObjectGeneratorCE(type = GeneratorType.ReportCursor, label = "Daily", hasDetails = true, detailsEntityClass = Totals::class)
            @CeReport(resultEntity = Totals::class, query = "SELECT SUM(quantity) AS total FROM stock WHERE transactionType LIKE 'IN%'")
            data class Daily(@PrimaryKey var id: Long = 0)
            """.trimIndent()
        )
    }

    @Test
    fun generateDaoWritesAnAbstractRawQueryDao() {
        // Without an entity annotation, Note still gets a SuperTopDAO interface; its two raw
        // queries return Flows of Note and NoteExt, and each observes its own class.
        assertHas(
            run.file("NoteDao.kt"),
            "import kotlin.collections.List\n",
            "interface NoteDao : SuperTopDAO<Note, NoteExt>",
            "@RawQuery(observedEntities = [Note::class])\n  override fun query(query: SupportSQLiteQuery): Flow<List<Note>>\n",
            "@RawQuery(observedEntities = [NoteExt::class])\n  override fun queryExt(query: SupportSQLiteQuery): Flow<List<NoteExt>>\n",
        )
    }

    @Test
    fun referenceWritesExtDaoRepositoryViewModelFactoryAndUi() {
        // The related SELECT field makerId gives ProductExt a nullable maker, joined by Room's
        // Relation from makerId to Maker's id.
        assertHas(
            run.type("ProductReference.kt", "ProductExt"),
            ": CommonReferenceExtEntity<Product>(link)",
            "@Relation(\n    parentColumn = \"makerId\",\n    entityColumn = \"id\",\n  )\n  public var maker: Maker? = null",
        )
        // Maker is in observedEntities, so Room re-emits the Flow when makers change as well as
        // when products do.
        assertHas(
            run.type("ProductReference.kt", "ProductDao"),
            "ProductDao : SuperTopDAO<Product, ProductExt>", "@RawQuery(observedEntities = [ProductExt::class, Maker::class])",
        )
        // tableName is copied from the @Entity's tableName, products.
        assertHas(
            run.type("ProductReference.kt", "ProductRepository"),
            ": SuperTopRepository<Product, ProductExt, ProductDao>(dao)", "override val tableName: String = \"products\"",
        )
        assertHas(
            run.type("ProductReference.kt", "ProductViewModel"),
            ": TopReferenceViewModel<Product, ProductExt, ProductDao, ProductRepository>(repository)",
        )
        // The factory only passes its repository to the view model's constructor.
        assertHas(
            run.type("ProductReference.kt", "ProductViewModelFactory"),
            "public fun create(): ProductViewModel = ProductViewModel(repository)",
        )
        // The UI caption is the label plus List. The empty entity gets a zero value per
        // constructor parameter, in declaration order. Handlers receive the current value, the
        // view model and the UI, and condition is instantiated as a validator for its field. The
        // select field is backed by Maker's view model from AppGlobalCE.
        assertHas(
            run.type("ProductReference.kt", "ProductUI"),
            "ProductUI() : RefUI()", "AppGlobalCE.productViewModel as _BaseFormVM", "\"Products List\"",
            "ReferenceIconButtonsSet(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel,haveTablePart = false)",
            "emptyEntity = Product(0L, 0.0, \"\", \"\", \"\", 0L)",
            // initMe describes each rendered field
            "fieldType = io.github.vallevex.composeentity.daemons.FieldType.TEXT,\n                label = \"Price\"",
            "onChange = {currVal->onPrice (currVal,viewModel,this) },\n                onEndEditing = {}",
            "onChange = {},\n                onEndEditing = {currVal->onName (currVal,viewModel,this) }",
            "viewModel.formValidator.addFieldValidator(\"name\",NotEmpty())",
            "CustomField(\n                fieldName = \"picture\",\n                fieldType = io.github.vallevex.composeentity.daemons.FieldType.COMPOSABLE",
            "content = {viewModel, formType -> Picture (viewModel,formType)}",
            "CommonDescribeSelectField<com.shop.Maker, com.shop.MakerExt, io.github.vallevex.composeentity.daemons.BaseFormVM<com.shop.Maker, com.shop.MakerExt>>(",
            "emptyEntity = Maker(0L, \"\")", "viewModel = io.github.vallevex.composeentity_ksp.AppGlobalCE.makerViewModel",
            "makerField.extName = \"maker\"",
        )
    }

    @Test
    fun formFieldLabelsPlaceholdersAndOrder() {
        // Cutting at initMe inside ProductUI keeps matches away from other classes in the same
        // file.
        val initMe = run.type("ProductReference.kt", "ProductUI").substringAfter("fun initMe()")
        // An @@ label or placeholder becomes a stringResource lookup on the text after @@. A
        // missing label or placeholder falls back to the property name, as picture shows for both.
        assertHas(
            initMe,
            "label = androidx.compose.ui.res.stringResource(id = R.string.product_name),\n                placeholder = \"name\"",
            "label = \"Price\",\n                placeholder = androidx.compose.ui.res.stringResource(id = R.string.price_hint)",
            "label = \"picture\",\n                placeholder = \"picture\"",
        )
        // The @@ lookups need R from the entity's package, com.shop.
        assertHas(run.file("ProductReference.kt"), "import com.shop.R\n")
        // code has render = false, so its quoted name never reaches initMe.
        assertHasNot(initMe, "\"code\"")
        // positionOnForm 1 to 4 must put name before price even though price is declared first.
        val order = listOf("\"name\"", "\"price\"", "\"picture\"", "\"makerId\"").map { initMe.indexOf(it) }
        assertEquals(order.sorted(), order)
        // a select field on a class that is no entity
        assertHas(run.type("PricesInformationRegister.kt", "PricesUI"), "emptyEntity = Shelf(0L, \"\")")
    }

    @Test
    fun wrapInFilterFieldsGoThroughFilterFieldsAndTheConditionsField() {
        // Each wrapInFilter field is stored in filterFields under its name and handled in a loop,
        // and the form also gets a conditions field.
        assertHas(
            run.type("StockReportReport.kt", "StockReportUI"),
            "var filterFields= mutableMapOf<String, _BaseDescribeFormElement>()",
            "filterFields[\"quantity\"]=",
            "for ((name,value) in filterFields){",
            "viewModel.fieldDescriptions[\"conditions\"] = io.github.vallevex.composeentity.daemons.CommonDescribeField(",
        )
        // SaleLine's UI has no wrapInFilter field and gets neither the map nor the conditions
        // field.
        assertHasNot(run.type("SaleLineDetails.kt", "SaleLineUI"), "filterFields", "\"conditions\"")
    }

    @Test
    fun detailsGetTheirOwnPartsAndTheOwnerShowsTheirList() {
        // The details UI resets the owner id to 0 and copies getHatID() into a line's parentId.
        val details = run.file("SaleLineDetails.kt")
        assertHas(
            details,
            ": CommonDetailsExtEntity<SaleLine>(link)",
            ": DetailsRepository<SaleLine, SaleLineExt, SaleLineDao>(dao)",
            ": DetailsViewModel<SaleLine, SaleLineExt, SaleLineDao, SaleLineRepository>(repository)",
            "(viewModel as io.github.vallevex.composeentity.details.base._DetailsViewModel).setHatID(0, \"\")",
            "DetailsButtonsSet(viewModel as io.github.vallevex.composeentity.daemons.MyViewModel,isNew)",
            "bs.parentId = (viewModel as DetailsViewModel<*, *, *, *>).getHatID()",
        )
        // Sale's ViewDetailsScreen takes the SaleLine view model from AppGlobalCE and sets its
        // owner id from parentid. It then lists the lines, while remember keeps one SaleLineUI
        // across recompositions.
        assertHas(
            run.type("SaleDocument.kt", "SaleUI").substringAfter("fun ViewDetailsScreen(parentid: Long)"),
            "val _viewModel = io.github.vallevex.composeentity_ksp.AppGlobalCE.saleLineViewModel",
            "remember { com.shop.SaleLineUI ()}", "_viewModel.setHatID(parentid, \"\")", "ui.MainScreenList()",
        )
        // The caption is Sale's label, Sales.
        assertHas(run.type("SaleDocument.kt", "SaleUI"), "PerfectViewScreen(id = id, caption = \"Sales\", true, true)")
        assertHas(run.type("ProductReference.kt", "ProductUI").substringAfter("fun ViewDetailsScreen"), "TODO()")
        // hasDetails also sets isDetails on the owner's repository.
        assertHas(run.type("SaleDocument.kt", "SaleRepository"), "override var isDetails: Boolean = true")
    }

    @Test
    fun documentGetsItsTypeAndItsRegisterMoves() {
        // documentType 7 from DocumentDescriberCE is written as an overriding property.
        assertHas(
            run.file("SaleDocument.kt"),
            ": CommonDocumentExtEntity<Sale>(link)",
            ": TopDocumentRepository<Sale, SaleExt, SaleDao>(dao)",
            ": TopDocumentViewModel<Sale, SaleExt, SaleDao, SaleRepository>(repository)",
            "override var documentType: Int = 7",
        )
        // The UI is cut at the infoRegs, regs and init markers, so each assertion sees only one
        // register list.
        val ui = run.type("SaleDocument.kt", "SaleUI")
        // Prices, listed in infoRegisters, becomes a move built with a new PricesUI, document type
        // 7 and TransactionType.INFO.
        assertHas(
            ui.substringAfter("override val infoRegs").substringBefore("override val regs"),
            "RegMoveElement(\"Prices\",\n      \"Prices\",\n      \t\tcom.shop.PricesUI(),\n      \t\tdocumentType = 7,",
            "transactionType = io.github.vallevex.composeentity.daemons.TransactionType.INFO",
        )
        // Stock, listed as an expense register, gets EXPENSE, and its empty entity carries EXPENSE
        // in place of the UNDEFINED default.
        assertHas(
            ui.substringAfter("override val regs").substringBefore("init {"),
            "RegMoveElement(\"Stock\",\n      \"Stock\",\n      \t\tcom.shop.StockUI(),\n      \t\tdocumentType = 7,",
            "transactionType = io.github.vallevex.composeentity.daemons.TransactionType.EXPENSE",
            "emptyEntity = com.shop.Stock(0L, 0.0, io.github.vallevex.composeentity.daemons.TransactionType.EXPENSE)",
        )
        // The UI hands both lists to the move holders, declares the init function in backticks,
        // and calls it before logging the move counts.
        assertHas(
            ui,
            "accumMoves.registers = regs\n    infoMoves.registers = infoRegs",
            "public fun `init`()", "override fun showMovements()",
            "DocumentsButtonsSet(viewModel as io.github.vallevex.composeentity.daemons._SuperTopViewModel, isNew,detailsVM,regs,infoRegs,haveTablePart = true)",
            "        init()\n        android.util.Log.d(\"DOC_MOVES\",\"accumMoves.size",
        )
    }

    @Test
    fun documentWithOnlyAccumulationRegistersGetsItsMoves() {
        // Refund lists only accumulationRegistersIncome, so Stock's move carries INCOME, while
        // infoRegs and init are still written.
        val ui = run.type("RefundDocument.kt", "RefundUI")
        assertHas(
            ui.substringAfter("override val regs").substringBefore("init {"),
            "RegMoveElement(\"Stock\"", "transactionType = io.github.vallevex.composeentity.daemons.TransactionType.INCOME",
        )
        assertHas(ui, "override val infoRegs: List<RegMoveElement> = listOf(", "public fun `init`()")
    }

    @Test
    fun accumulationRegisterGetsItsParts() {
        // Here the empty entity keeps UNDEFINED, because no document fills this UI's entity.
        assertHas(
            run.file("StockAccumulationRegister.kt"),
            ": CommonAccumuRegisterEntityExt<Stock>(link)",
            ": CommonAccumRegisterRepository<Stock, StockExt, StockDao>(dao)",
            ": CommonAccumRegisterViewModel<Stock, StockExt, StockDao, StockRepository>(repository)",
            "StockUI() : RefUI()",
            "emptyEntity = Stock(0L, 0.0, io.github.vallevex.composeentity.daemons.TransactionType.UNDEFINED)",
        )
    }

    @Test
    fun informationRegisterGetsItsParts() {
        // The information register gets its own base classes but, like the reference, a
        // RefUI-based UI.
        assertHas(
            run.file("PricesInformationRegister.kt"),
            ": InfRegEntityExt<Prices>(link)",
            ": InfoRegRepository<Prices, PricesExt, PricesDao>(dao)",
            ": InfoRegViewModel<Prices, PricesExt, PricesDao, PricesRepository>(repository)",
            "PricesUI() : RefUI()",
        )
    }

    @Test
    fun reportQueriesItsResultEntity() {
        // The report is typed on two sides: Stock and StockExt for result rows, and StockReport
        // and StockReportExt for its own entity. generateReport feeds the built query to queryRes.
        assertHas(
            run.file("StockReportReport.kt"),
            "StockReportDao : ReportDao<StockExt, StockReport, StockReportExt>",
            "override fun queryRes(query: SupportSQLiteQuery): Flow<List<StockExt>>",
            ": CommonReportRepository<StockReport, StockReportExt, com.shop.StockExt, StockReportDao>(dao)",
            // a blank query selects from the result entity's table; groups becomes GROUP BY
            "val queryText = \"SELECT * FROM stock\"",
            "filter.buildQuery(queryText, com.shop.Stock::class)",
            "val qt2 = qt1 + \"\"\"GROUP BY quantity\"\"\"",
            "override fun generateReport(): Flow<List<StockExt>> = dao.queryRes(getQuery())",
            ": ReportViewModel<com.shop.Stock, com.shop.StockExt, StockReport, StockReportExt, StockReportDao, StockReportRepository>(repository)",
            "ReportSettingsButtonsSet(viewModel as io.github.vallevex.composeentity.reports.base._ReportViewModel)",
        )
        // A query given in CeReport replaces the default SELECT unchanged, quotes included.
        assertHas(run.file("PriceReportReport.kt"), "val queryText = \"SELECT * FROM prices WHERE price LIKE '1%'\"")
    }

    @Test
    fun reportCursorRunsItsQueryThroughTheFreeResult() {
        // A cursor report returns a Cursor rather than a Flow. It runs the query on Dispatchers.IO
        // through the free DAO of its details class Totals, reached via AppGlobalCE, and the UI
        // hands the cursor to TotalsUI. With no groups, an empty raw string is appended.
        assertHas(
            run.file("DailyReportCursor.kt"),
            ": CommonReportRepositoryC<Daily, DailyExt, DailyDao>(dao)",
            "val queryText = \"SELECT SUM(quantity) AS total FROM stock WHERE transactionType LIKE 'IN%'\"",
            "val qt2 = qt1 + \"\"\"\"\"\"",
            "override suspend fun generateCursorReport(): Cursor = withContext(Dispatchers.IO) { " +
                "io.github.vallevex.composeentity_ksp.AppGlobalCE.totalsViewModel.repository.dao.queryFree(getQuery()) }",
            "ReportViewModel<com.shop.Totals, TotalsExt, Daily, DailyExt, DailyDao, DailyRepository>(repository)",
            "val resUI = remember { com.shop.TotalsUI() }",
            "resUI.viewModelFree.setCursor(cursor.value as Cursor)",
        )
    }

    @Test
    fun freeObjectShowsItsResultWithItsOptions() {
        // Totals gets a DAO returning a plain Cursor, a FreeRepository and a result view model
        // named after its label. Its result goes to ShowTotals together with the label, the
        // function named by fields and withRowNumber's true.
        assertHas(
            run.file("TotalsFree.kt"),
            "TotalsExt(\n  override var link: Totals,\n) : FreeBaseEntityExt<Totals>(link)",
            "interface TotalsDao : FreeTopDao",
            "override fun queryFree(query: SupportSQLiteQuery): Cursor\n",
            "class TotalsRepository(\n  dao: TotalsDao,\n) : FreeRepository(dao)",
            "import io.github.vallevex.composeentity.free.base.FreeReportResultViewModel\n",
            ") : FreeReportResultViewModel(repository)", "override val reportName: String = \"Totals\"",
            "queryResult?.let { ShowTotals(it, \"Totals\", totalsFields (), true, false) }",
        )
    }

    @Test
    fun appDatabaseListsTheEntitiesAndADaoForEachClass() {
        // The entities list holds the @Entity classes as they appear in the source, and version 4
        // comes from DatabaseVersion. Totals, having no @Entity, is absent from the list yet still
        // gets a totalsDao.
        val db = run.file("AppDatabase.kt")
        assertHas(
            db,
            "entities = [Maker::class, Product::class, Sale::class, Refund::class, SaleLine::class, Stock::class, " +
                "Prices::class, StockReport::class, PriceReport::class, Daily::class],\n  version = 4,",
            "public abstract class AppDatabase : RoomDatabase()",
            "public abstract fun productDao(): ProductDao",
            "public abstract fun totalsDao(): TotalsDao",
        )
        // The GenerateDao class Note appears nowhere in AppDatabase.
        assertHasNot(db, "Note")
    }

    @Test
    fun dependenciesProviderHoldsDatabaseDaosRepositoriesAndMigrations() {
        // The database is created lazily under the name app_database, and each DAO is a lazy
        // property. Repositories are built eagerly, so initializing the object forces their DAOs
        // and the database instance. Migrations list the hand-written AddPrices before the
        // generated M3.
        assertHas(
            run.file("DependenciesInDbModule.kt"),
            "object DependenciesProvider",
            "private val database: AppDatabase by lazy {",
            "AppDatabase::class.java,\n            \"app_database\"",
            "public val productDao: ProductDao by lazy {\n    database.productDao()\n  }",
            "public val productRepository: ProductRepository = ProductRepository(productDao)",
            "public fun getMigrations(): List<Migration> = listOf(\n  com.shop.AddPrices,\n  com.shop.migrations.M3_Stock_2_3\n  )",
        )
    }

    @Test
    fun automaticMigrationCreatesTheTablesOfItsVersion() {
        // Version 3 holds SaleLine and Stock, so one Migration(2, 3) in com.shop.migrations
        // creates both tables with IF NOT EXISTS. Long maps to INTEGER, Boolean to INTEGER checked
        // to 0 or 1, and nullable note to TEXT without NOT NULL. Double maps to REAL and the enum
        // to TEXT. The underscore test below keeps MakerReference.kt out of the match.
        assertHas(
            run.file("M3_Stock_2_3.kt"),
            "package com.shop.migrations",
            "object M3_Stock_2_3 : Migration(2, 3)",
            "database.execSQL(\"CREATE TABLE IF NOT EXISTS sale_lines (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "parentId INTEGER NOT NULL, gift INTEGER NOT NULL CHECK (gift IN (0,1)), note TEXT, " +
                "FOREIGN KEY (parentId) REFERENCES Sale (id) ON DELETE CASCADE)\")",
            "database.execSQL(\"CREATE TABLE IF NOT EXISTS stock (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "quantity REAL NOT NULL, transactionType TEXT NOT NULL)\")",
        )
        // version 2 belongs to the hand-written AddPrices
        assertEquals(listOf("M3_Stock_2_3.kt"), run.files.keys.filter { it.startsWith("M") && "_" in it })
    }

    @Test
    fun appGlobalHoldsALazyViewModelPerClass() {
        // AppGlobalCE sits in the processor's own package. Product's view model is created lazily
        // by its factory from the repository in DependenciesProvider, and Free and ReportCursor
        // classes get view models too.
        assertHas(
            run.file("AppGlobalCE.kt"),
            "package io.github.vallevex.composeentity_ksp",
            "public val productViewModel: ProductViewModel by lazy {\n    ProductViewModelFactory(DependenciesProvider.productRepository).create()\n  }",
            "public val totalsViewModel: TotalsViewModel by lazy {",
            "public val dailyViewModel: DailyViewModel by lazy {",
        )
    }
}
