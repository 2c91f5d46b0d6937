package pt.ib.ibdocs.ui.theme

import androidx.compose.ui.graphics.Color

// Cores independentes de Material You dinâmico — paleta consistente em todos os terminais
val IBDocsBlue            = Color(0xFF1769AA)   // azul corporativo principal
/**
 * Light tone so the primary stays readable on dark surfaces.
 */
val IBDocsBlueDark        = Color(0xFF9CCBFF)   // azul claro para dark theme
val IBDocsBlueContainer   = Color(0xFFD9EAFB)   // fundo suave azul (light)
val IBDocsOnBlueContainer = Color(0xFF0B3557)   // texto sobre container
val IBDocsBlueSecondary   = Color(0xFF49627A)   // azul secundário

val SimpleScanPrimary      = Color(0xFF2F3133)
val SimpleScanPrimaryDark  = Color(0xFFD7D9DC)
val SimpleScanContainer    = Color(0xFFE8EAED)
val SimpleScanOnContainer  = Color(0xFF202124)
val SimpleScanSecondary    = Color(0xFF5F6368)

// ── Paleta de estados de documento ──────────
// Pares container/content.

val StatusErrorContainer   = Color(0xFFF9DCE7)   // recusado / erro — fundo
/**
 * Each Status pair is meant to be used together: content colour on its matching container.
 */
val StatusErrorContent      = Color(0xFF7A2244)   // recusado / erro — texto
val StatusSuccessContainer = Color(0xFFDDF3E4)   // aprovado / pago — fundo
val StatusSuccessContent    = Color(0xFF146C2E)   // aprovado / pago — texto
val StatusWaitingContainer = Color(0xFFFFF0BF)   // pendente — fundo
val StatusWaitingContent    = Color(0xFF684F00)   // pendente — texto
val StatusNeutralContainer = Color(0xFFE7E9ED)   // neutro — fundo
val StatusNeutralContent    = Color(0xFF30343A)   // neutro — texto
/**
 * Same value as IBDocsBlueContainer, so paid chips match the light primary container.
 */
val StatusPaidContainer    = Color(0xFFD9EAFB)   // pago (azul) — fundo
val StatusPaidContent        = Color(0xFF0B4F82)   // pago (azul) — texto
val StatusPhotoContainer   = Color(0xFFDCEBFA)   // foto / digitalizado — fundo
val StatusPhotoContent       = Color(0xFF0C568D)   // foto / digitalizado — texto

// ── Paleta de cards por estado de documento ──
// Cores de fundo dos cards.

val DocumentCardAnalysis = Color(0xFFF7F7F8)     // Em análise
/**
 * Card backgrounds are lighter than the matching status containers, keeping chips visible on
 * cards.
 */
val DocumentCardApproved = Color(0xFFEAF7EE)     // Aprovado — verde claro
val DocumentCardRejected = Color(0xFFFBEAF0)     // Recusado — vermelho claro
val DocumentCardPaid = Color(0xFFEAF3FC)         // Pago — azul claro
val DocumentCardPending = Color(0xFFFFF8E2)      // Pendente — amarelo claro
