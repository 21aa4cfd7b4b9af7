package io.github.vallevex.composeentity_ksp

import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.tschuchort.compiletesting.KotlinCompilation
import com.tschuchort.compiletesting.SourceFile
import com.tschuchort.compiletesting.configureKsp
import com.tschuchort.compiletesting.kspProcessorOptions
import com.tschuchort.compiletesting.kspSourcesDir
import java.io.File
import java.io.OutputStream
import java.util.ServiceLoader
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.fail

/**
 * Runs KSP1 in-process, as the host does, over the given sources (with the TransactionType
 * stand-in from stubs/) and reads back the files that the processors wrote. The processors are
 * the providers that META-INF/services lists, unless others are given.
 */
class KspRun(
    vararg sources: String,
    options: Map<String, String> = emptyMap(),
    providers: List<SymbolProcessorProvider> = ServiceLoader.load(SymbolProcessorProvider::class.java).toList(),
) {
    private val compilation = KotlinCompilation().apply {
        // Sources are named Source0.kt, Source1.kt and so on. The stub path is relative, so tests
        // must run with the module directory as the working directory.
        this.sources = sources.mapIndexed { i, text -> SourceFile.kotlin("Source$i.kt", text) } +
            SourceFile.fromPath(File("stubs/io/github/vallevex/composeentity/daemons/TransactionType.kt"))
        inheritClassPath = true
        // Compiler output is discarded here; messages are read from the compile result instead.
        messageOutputStream = OutputStream.nullOutputStream()
        languageVersion = "1.9"
        // useKsp2 = false runs KSP1.
        configureKsp(useKsp2 = false) {
            symbolProcessorProviders += providers
        }
        // The processors read these options from SymbolProcessorEnvironment.options.
        kspProcessorOptions += options
    }

    /** The compiler's messages; the generated code itself names classes that are not on the classpath. */
    val messages: String = compilation.compile().messages

    /** Generated file name (without its folder) to text. */
    val files: Map<String, String> = compilation.kspSourcesDir.walk().filter { it.isFile }
        .associate { it.name to it.readText() }

    /**
     * The failure lists every written file, so a misnamed or skipped output is visible at once.
     */
    fun file(name: String): String = files[name] ?: fail("$name was not written; written: ${files.keys}")

    /** The text of the generated type declaration `class|interface|object <name>` up to the next one. */
    fun type(file: String, name: String): String {
        val text = file(file)
        // The \b keeps a name such as Sale from matching SaleLine.
        val start = Regex("""(class|interface|object) $name\b""").find(text)?.range?.first
            ?: fail("$name not found in $file:\n$text")
        // The pattern needs a leading newline and the search starts at the found declaration, so
        // it cannot match that declaration itself. The last type runs to the end of the text.
        val next = Regex("""\n(public )?(data )?(class|interface|object) """).find(text, start)?.range?.first
        return text.substring(start, next ?: text.length)
    }
}

/** Fails, showing the text, unless it holds every part. */
fun assertHas(text: String, vararg parts: String) =
    parts.forEach { assertTrue(it in text) { "missing:\n$it\nin:\n$text" } }

/** Fails, showing the text, if it holds any of the parts. */
fun assertHasNot(text: String, vararg parts: String) =
    parts.forEach { assertFalse(it in text) { "unexpected:\n$it\nin:\n$text" } }
