/*
 * Holds a fiscal document's values together with its raw QR code string, with one map for the tax
 * fields and one for every field; the four nullable values may be absent.
 */
package pt.ib.ibdocs

data class FiscalDocument(
    val rawQrCode: String,
    val nifEmitente: String,
    val nifAdquirente: String,
    val paisAdquirente: String,
    val tipoDocumento: String,
    val estadoDocumento: String,
    val dataDocumento: String,
    val identificacaoDocumento: String,
    val atcud: String,
    val camposFiscais: Map<String, String>,
    val naoSujeitoIva: String?,
    val impostoSelo: String?,
    val totalImpostos: String,
    val totalDocumento: String,
    val retencoesFonte: String?,
    val hash: String,
    val numeroCertificado: String,
    val outrasInformacoes: String?,
    val todosOsCampos: Map<String, String>
) {
    /**
     * The getter runs formatarData again on every access, so nothing is cached.
     */
    val dataFormatada: String get() = formatarData(dataDocumento)
}
