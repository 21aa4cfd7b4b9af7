/*
 * Declares a sample shop model for the processors: a database version marker, a hand-written
 * migration marker, a Note carrying only GenerateDao, and Room entities that each carry an
 * ObjectGeneratorCE type. The classes link to each other only through annotation arguments. Sale
 * names SaleLine as its details, and PriceHistory and Stock as the registers it moves. SaleLine
 * points back to Sale by foreign key, select fields name Product, and the two reports name Stock
 * and SalesTotals as their result entities.
 */
package com.example.shop

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.PrimaryKey
import io.github.vallevex.composeentity.daemons.TransactionType
import io.github.vallevex.composeentity_ksp.GenerateDao
import io.github.vallevex.composeentity_ksp.base.CeFree
import io.github.vallevex.composeentity_ksp.base.CeReport
import io.github.vallevex.composeentity_ksp.base.DatabaseMigration
import io.github.vallevex.composeentity_ksp.base.DatabaseVersion
import io.github.vallevex.composeentity_ksp.base.DocumentDescriberCE
import io.github.vallevex.composeentity_ksp.base.FormFieldCE
import io.github.vallevex.composeentity_ksp.base.GeneratorType
import io.github.vallevex.composeentity_ksp.base.MigrationEntityCE
import io.github.vallevex.composeentity_ksp.base.ObjectGeneratorCE

/**
 * The empty class only carries the number, which becomes the version of the generated AppDatabase.
 */
@DatabaseVersion(3)
class ShopDatabase

// In the app this object extends Room's Migration(1, 2)
@DatabaseMigration(version = 2)
object MigrationAddPrices

@GenerateDao
data class Note(var id: Long, var text: String)

/**
 * positionOnForm orders the form as name, price, picture. @@ labels become string resource
 * lookups, and condition names a validator class. onChange and onEndEditing name functions that
 * receive the current value, the view model and the UI. code has render = false, so it is left off
 * the form.
 */
@Entity(tableName = "products")
@ObjectGeneratorCE(type = GeneratorType.Reference, label = "Products")
data class Product(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @FormFieldCE(label = "@@product_name", placeHolder = "@@product_name_hint", positionOnForm = 1,
        condition = "NotEmptyValidator", onEndEditing = "onNameEntered")
    var name: String = "",
    @FormFieldCE(label = "Price", positionOnForm = 2, onChange = "onPriceChanged")
    var price: Double = 0.0,
    @FormFieldCE(type = "COMPOSABLE", customComposable = "ProductPicture", positionOnForm = 3)
    var picture: String = "",
    @FormFieldCE(render = false)
    var code: String = "",
) {
    @Ignore
    var selected: Boolean = false
}

/**
 * documentType 1 is written into the generated document. Its moves into PriceHistory carry
 * TransactionType.INFO, and its moves into Stock carry EXPENSE.
 */
@Entity(tableName = "sales")
@ObjectGeneratorCE(type = GeneratorType.Document, label = "Sales", hasDetails = true, detailsEntityClass = SaleLine::class)
@DocumentDescriberCE(infoRegisters = [PriceHistory::class], accumulationRegistersExpense = [Stock::class], documentType = 1)
data class Sale(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @FormFieldCE(label = "Date", type = "DATE") var date: Long = 0,
    @FormFieldCE(label = "Comment") var comment: String = "",
)

/**
 * Deleting a Sale deletes its lines through the CASCADE key on parentId.
 */
@Entity(
    tableName = "sale_lines",
    foreignKeys = [ForeignKey(entity = Sale::class, parentColumns = ["id"], childColumns = ["parentId"], onDelete = ForeignKey.CASCADE)]
)
/**
 * No hand-written DatabaseMigration has version 3, so a generated Migration(2, 3) creates
 * sale_lines.
 */
@ObjectGeneratorCE(type = GeneratorType.Details, label = "Sale lines")
@MigrationEntityCE(migrationVersion = 3)
data class SaleLine(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var parentId: Long = 0,
    @FormFieldCE(label = "Product", type = "SELECT", related = true, relatedEntityClass = Product::class)
    var productId: Long = 0,
    @FormFieldCE(label = "Quantity") var quantity: Double = 0.0,
    @FormFieldCE(label = "Gift") var gift: Boolean = false,
)

/**
 * transactionType has no FormFieldCE, so it stays off the form; a document's register move
 * supplies its value.
 */
@Entity(tableName = "stock")
@ObjectGeneratorCE(type = GeneratorType.AccumulationRegister, label = "Stock")
data class Stock(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @FormFieldCE(label = "Product", type = "SELECT", related = true, relatedEntityClass = Product::class)
    var productId: Long = 0,
    @FormFieldCE(label = "Quantity") var quantity: Double = 0.0,
    var transactionType: TransactionType = TransactionType.UNDEFINED,
    var documentType: Int = 0,
    var documentId: Long = 0,
)

@Entity(tableName = "price_history")
@ObjectGeneratorCE(type = GeneratorType.InformationRegister, label = "Prices")
data class PriceHistory(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @FormFieldCE(label = "Product", type = "SELECT", related = true, relatedEntityClass = Product::class)
    var productId: Long = 0,
    @FormFieldCE(label = "Price") var price: Double = 0.0,
    @FormFieldCE(label = "Since", type = "DATE") var since: Long = 0,
    var transactionType: TransactionType = TransactionType.UNDEFINED,
    var documentType: Int = 0,
    var documentId: Long = 0,
)

/**
 * With no query, the report selects from Stock's table and appends GROUP BY productId;
 * wrapInFilter also makes productId a filter field.
 */
@Entity(tableName = "stock_balance")
@ObjectGeneratorCE(type = GeneratorType.Report, label = "Stock balance")
@CeReport(resultEntity = Stock::class, groups = "productId")
data class StockBalance(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @FormFieldCE(label = "Product", wrapInFilter = true) var productId: Long = 0,
)

@ObjectGeneratorCE(type = GeneratorType.Free, label = "Sales totals")
@CeFree(withRowNumber = true, alternatingRowColors = true)
data class SalesTotals(var count: Int = 0, var total: Double = 0.0)

/**
 * The query runs through SalesTotals' free DAO, and its aliases count and total match SalesTotals'
 * property names.
 */
@Entity(tableName = "daily_sales")
@ObjectGeneratorCE(type = GeneratorType.ReportCursor, label = "Daily sales", hasDetails = true, detailsEntityClass = SalesTotals::class)
@CeReport(resultEntity = SalesTotals::class, query = "SELECT COUNT(*) AS count, SUM(quantity) AS total FROM sale_lines")
data class DailySales(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @FormFieldCE(label = "Day", type = "DATE") var day: Long = 0,
)
