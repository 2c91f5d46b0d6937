/*
 * Parses text made of "*"-separated "code:value" segments into a map of codes, then turns it into
 * a FiscalDocument or the first error found. Segments are split and checked first, then required
 * codes, then code A as nine digits, then code F as a real date, and then decimal codes are
 * rewritten in place to two decimal places before the document is built. The description functions
 * map codes to Portuguese labels, and the top-level helpers reformat YYYYMMDD dates.
 */
package pt.ib.ibdocs

import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

object FiscalQrParser {

    /**
     * A code counts as missing if it is absent or its trimmed value is empty.
     */
    private val camposObrigatorios = listOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I1", "N", "O", "Q", "R"
    )

    /**
     * Only codes present in the input are checked, in this set's insertion order, so the first
     * invalid code in that order is the one reported.
     */
    private val camposNumericosDecimais = setOf(
        "I2", "I3", "I4", "I5", "I6", "I7", "I8",
        "J2", "J3", "J4", "J5", "J6", "J7", "J8",
        "K2", "K3", "K4", "K5", "K6", "K7", "K8",
        "L", "M", "N", "O", "P"
    )

    fun parse(conteudo: String?): FiscalQrResult {
        // Null and whitespace-only input both end up here as blank.
        val texto = conteudo?.trim().orEmpty()
        if (texto.isBlank()) {
            return FiscalQrResult.Error("O QR Code não contém informação.")
        }

        // Insertion order is kept, so the map passed to the document lists codes as they appeared.
        val campos = linkedMapOf<String, String>()

        // Empty segments, as from "**" or a trailing "*", are skipped; a value can never contain
        // "*".
        for (segmento in texto.split("*")) {
            val item = segmento.trim()
            if (item.isBlank()) continue

            // Only the first colon separates, so "B:a:b" gives code B and value "a:b"; -1 (no
            // colon) and 0 (leading colon) are both rejected.
            val separador = item.indexOf(':')
            if (separador <= 0) {
                return FiscalQrResult.Error("O segmento \"$item\" não tem o formato código:valor.")
            }

            // Upper-casing makes "a:1" and "A:2" a duplicate pair.
            val codigo = item.substring(0, separador).trim().uppercase()
            val valor = item.substring(separador + 1).trim()

            if (codigo.isBlank()) {
                return FiscalQrResult.Error("Foi encontrado um campo sem código.")
            }

            if (campos.containsKey(codigo)) {
                return FiscalQrResult.Error("O campo $codigo aparece repetido.")
            }

            campos[codigo] = valor
        }

        // Missing codes are listed in required order, e.g. "Faltam os campos obrigatórios: C, F".
        val camposEmFalta = camposObrigatorios.filter { campos[it].isNullOrBlank() }
        if (camposEmFalta.isNotEmpty()) {
            return FiscalQrResult.Error(
                "Faltam os campos obrigatórios: ${camposEmFalta.joinToString(", ")}"
            )
        }

        // getValue cannot throw here, since the required check above passed.
        val nif = campos.getValue("A")
        validarNifEmitente(nif)?.let { return FiscalQrResult.Error(it) }

        val data = campos.getValue("F")
        validarData(data)?.let { return FiscalQrResult.Error(it) }

        // Rewrites values in campos, so the document gets the normalized strings.
        normalizarValoresNumericos(campos)?.let { return FiscalQrResult.Error(it) }

        // Only codes present are copied; J1 and K1 are not in the decimal set, so they keep their
        // raw text.
        val camposFiscais = linkedMapOf<String, String>()
        listOf(
            "I1", "I2", "I3", "I4", "I5", "I6", "I7", "I8",
            "J1", "J2", "J3", "J4", "J5", "J6", "J7", "J8",
            "K1", "K2", "K3", "K4", "K5", "K6", "K7", "K8"
        ).forEach { codigo ->
            campos[codigo]?.let { camposFiscais[codigo] = it }
        }

        // Arguments are positional; L, M, P and S are optional and may be null.
        return FiscalQrResult.Success(
            FiscalDocument(
                texto,
                campos.getValue("A"),
                campos.getValue("B"),
                campos.getValue("C"),
                campos.getValue("D"),
                campos.getValue("E"),
                campos.getValue("F"),
                campos.getValue("G"),
                campos.getValue("H"),
                camposFiscais,
                campos["L"],
                campos["M"],
                campos.getValue("N"),
                campos.getValue("O"),
                campos["P"],
                campos.getValue("Q"),
                campos.getValue("R"),
                campos["S"],
                campos.toMap()
            )
        )
    }

    private fun validarNifEmitente(value: String): String? =
        if (value.length == 9 && value.all(Char::isDigit)) {
            null
        } else {
            "O NIF do emitente não é válido."
        }

    private fun validarData(value: String): String? =
        if (value.length != 8 || !value.all(Char::isDigit)) {
            "A data deve estar no formato YYYYMMDD."
        } else {
            // BASIC_ISO_DATE resolves strictly, so "20230230" passes the format check but fails
            // here.
            try {
                LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE)
                null
            } catch (_: DateTimeParseException) {
                "A data do documento não é válida."
            }
        }

    private fun normalizarValoresNumericos(campos: MutableMap<String, String>): String? {
        for (codigo in camposNumericosDecimais) {
            val valor = campos[codigo] ?: continue

            // Accepts an optional sign and at most two decimals: "12.5" passes, while "12.345",
            // ".5" and "1,5" fail.
            if (!valor.trim().matches(Regex("^[+-]?\\d+(?:\\.\\d{1,2})?$"))) {
                return "O campo $codigo contém um valor numérico inválido."
            }

            val numero = try {
                BigDecimal(valor.trim())
            } catch (_: NumberFormatException) {
                return "O campo $codigo contém um valor numérico inválido."
            }

            // setScale(2) needs no rounding since there are at most two decimals: "12.5" becomes
            // "12.50", "+7" "7.00" and "-0" "0.00".
            campos[codigo] = numero
                .setScale(2)
                .toPlainString()
        }

        return null
    }

    /**
     * Unknown codes come back unchanged.
     */
    fun descricaoCampoFiscal(codigo: String): String = when (codigo) {
        "I1", "J1", "K1" -> "Espaço fiscal"
        "I2", "J2", "K2" -> "Base tributável isenta de IVA"
        "I3", "J3", "K3" -> "Base tributável à taxa reduzida"
        "I4", "J4", "K4" -> "IVA à taxa reduzida"
        "I5", "J5", "K5" -> "Base tributável à taxa intermédia"
        "I6", "J6", "K6" -> "IVA à taxa intermédia"
        "I7", "J7", "K7" -> "Base tributável à taxa normal"
        "I8", "J8", "K8" -> "IVA à taxa normal"
        else -> codigo
    }

    /**
     * Matching ignores case, but an unknown code is returned as given.
     */
    fun descricaoTipoDocumento(codigo: String): String = when (codigo.uppercase()) {
        "FT" -> "Fatura"
        "FR" -> "Fatura-recibo"
        "FS" -> "Fatura simplificada"
        "NC" -> "Nota de crédito"
        "ND" -> "Nota de débito"
        "PF" -> "Fatura pró-forma"
        "GR" -> "Guia de remessa"
        "GT" -> "Guia de transporte"
        "GA" -> "Guia de ativos próprios"
        "GC" -> "Guia de consignação"
        else -> codigo
    }

    fun descricaoEstadoDocumento(codigo: String): String = when (codigo.uppercase()) {
        "N" -> "Normal"
        "A" -> "Anulado"
        "F" -> "Faturado"
        "S" -> "Autofaturação"
        "R" -> "Documento resumo"
        else -> codigo
    }
}

/**
 * "20240105" becomes "05/01/2024"; any parse failure returns the input unchanged.
 */
internal fun formatarData(value: String): String =
    try {
        LocalDate
            .parse(value, DateTimeFormatter.BASIC_ISO_DATE)
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    } catch (_: Exception) {
        value
    }

/**
 * YYYYMMDD as ISO yyyy-MM-dd, e.g. "20240105" becomes "2024-01-05"; other input is returned unchanged.
 */
internal fun qrDateToIso(value: String): String =
    runCatching { LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).toString() }.getOrDefault(value)
