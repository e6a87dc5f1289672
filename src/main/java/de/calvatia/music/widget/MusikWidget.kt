/*
 * Renders a home-screen widget for the remembered song, reading its state from the "widget"
 * SharedPreferences plus a cover bitmap from WidgetStand. provideGlance reads every value once and
 * hands them to Inhalt, which picks a layout from the current width. With no song remembered it
 * shows an empty state; otherwise it shows the cover, the title and artist when wide, a play/pause
 * button, and a next button when wide. Tapping the cover or text opens MainActivity, while the
 * buttons run the Umschalten and Weiter callbacks.
 */
package de.calvatia.music.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.defaultWeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import de.calvatia.music.MainActivity
import de.calvatia.music.R

/**
 * „Jetzt läuft" auf dem Homescreen.
 *
 * Zwei Größen tragen denselben Inhalt (SizeMode.Responsive): klein Cover + Abspielknopf,
 * mittel dazu Titel, Künstler und Weiter. Alles aus den SharedPreferences „widget“.
 */
class MusikWidget : GlanceAppWidget() {

  /**
   * With Responsive, Glance composes the content once for each listed size and the launcher shows
   * the best fit, so Inhalt sees a width of either 110 dp or 250 dp.
   */
  override val sizeMode = SizeMode.Responsive(setOf(KLEIN, MITTEL))

  override suspend fun provideGlance(context: Context, id: GlanceId) {
    // All values are read before provideContent and captured in the lambda, so the composition
    // uses these snapshots rather than reading preferences itself.
    val stand = context.getSharedPreferences("widget", Context.MODE_PRIVATE)
    val hat = stand.getBoolean("hat", false)
    val titel = stand.getString("titel", "").orEmpty()
    val kuenstler = stand.getString("kuenstler", "").orEmpty()
    val slug = stand.getString("slug", "").orEmpty()
    val spielt = stand.getBoolean("spielt", false)
    val cover = WidgetStand.cover(context)

    provideContent { Inhalt(context, hat, titel, kuenstler, slug, spielt, cover) }
  }

  @Composable
  private fun Inhalt(
    context: Context, hat: Boolean, titel: String, kuenstler: String, slug: String,
    spielt: Boolean, cover: Bitmap?
  ) {
    // 220 dp falls between the two sizes: MITTEL (250 dp) gives true and KLEIN (110 dp) gives
    // false.
    val breit = LocalSize.current.width >= 220.dp
    val oeffnen = Intent(
      Intent.ACTION_VIEW,
      Uri.parse(if (slug.isNotEmpty()) "agilemusic://song/$slug" else "agilemusic://app")
    ).setClass(context, MainActivity::class.java)
    val tippen = actionStartActivity(oeffnen)

    val hell = ColorProvider(Color(0xfff4f2f8))
    val gedaempft = ColorProvider(Color(0xffa9a6b8))

    Box(
      GlanceModifier.fillMaxSize().background(ColorProvider(Color(0xf012131c)))
        .cornerRadius(22.dp).padding(12.dp),
      contentAlignment = Alignment.CenterStart
    ) {
      // When "hat" is false, only the app icon and the empty-state text are drawn, and the whole
      // area opens the app.
      if (!hat) {
        // Nichts gemerkt: Tippen öffnet die App.
        Column(
          GlanceModifier.fillMaxSize().clickable(tippen),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Image(ImageProvider(R.mipmap.ic_launcher_round), null, GlanceModifier.size(40.dp))
          Spacer(GlanceModifier.size(8.dp))
          Text(
            context.getString(R.string.widget_leer_titel),
            style = TextStyle(color = hell, fontSize = 15.sp, fontWeight = FontWeight.Bold),
            maxLines = 2
          )
          if (breit) {
            Text(
              context.getString(R.string.widget_leer_text),
              style = TextStyle(color = gedaempft, fontSize = 12.sp), maxLines = 1
            )
          }
        }
        // Returning from the Box lambda skips the player row below.
        return@Box
      }

      Row(GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        // A null cover falls back to the launcher icon; the title doubles as the content
        // description.
        Image(
          cover?.let { ImageProvider(it) } ?: ImageProvider(R.mipmap.ic_launcher_round),
          titel,
          GlanceModifier.size(if (breit) 84.dp else 64.dp).cornerRadius(14.dp).clickable(tippen)
        )
        Spacer(GlanceModifier.width(12.dp))
        if (breit) {
          Column(GlanceModifier.defaultWeight().clickable(tippen)) {
            Text(titel, style = TextStyle(color = hell, fontSize = 15.sp, fontWeight = FontWeight.Bold), maxLines = 1)
            Text(kuenstler, style = TextStyle(color = gedaempft, fontSize = 13.sp), maxLines = 1)
          }
        }
        // spielt chooses both the icon and its label, so a playing song shows pause and a stopped
        // one shows play.
        Knopf(
          context, if (spielt) R.drawable.wg_pause else R.drawable.wg_play,
          context.getString(if (spielt) R.string.widget_pause else R.string.widget_abspielen),
          actionRunCallback<Umschalten>(actionParametersOf())
        )
        if (breit) {
          Spacer(GlanceModifier.width(6.dp))
          // The next button exists only in the wide layout.
          Knopf(context, R.drawable.wg_weiter, context.getString(R.string.widget_weiter), actionRunCallback<Weiter>(actionParametersOf()))
        }
      }
    }
  }

  @Composable
  private fun Knopf(context: Context, drawable: Int, beschreibung: String, action: Action) {
    // A 44 dp square with a 22 dp corner radius becomes a circle; the white background has alpha
    // 0x26, so it is a faint tint.
    Box(
      GlanceModifier.size(44.dp).background(ColorProvider(Color(0x26ffffff)))
        .cornerRadius(22.dp).clickable(action),
      contentAlignment = Alignment.Center
    ) {
      Image(ImageProvider(drawable), beschreibung, GlanceModifier.size(22.dp))
    }
  }

  companion object {
    /**
     * KLEIN is the square small layout and MITTEL the wide one, and both are 110 dp tall.
     */
    val KLEIN = DpSize(110.dp, 110.dp)
    val MITTEL = DpSize(250.dp, 110.dp)
  }
}
