/*
 * Shows the app's settings screen and keeps several of its rows in step with a server. The
 * activity only hosts the preference fragment, which does the work. When the fragment is created
 * it sends asynchronous OkHttp requests for the model list, the chosen models, the recognition
 * dictionary and the cost statistics. Each reply arrives on an OkHttp thread and is posted to the
 * main thread with runOnUiThread before it touches a preference. Changing a row writes it back to
 * the server. The cost detail, event-type and insight dialogs are built in code from stacked
 * cards. Every request needs the stored bearer token: without it the loaders return early or hand
 * back an empty list.
 */
package ru.tormeto.voicelog.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import ru.tormeto.voicelog.R
import ru.tormeto.voicelog.util.PrefsHelper
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Hosts SettingsFragment in settingsContainer and shows an Up arrow in the action bar.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // replace runs on every onCreate, including after recreation, so a restored fragment is
        // swapped for a new one that reloads its data from the server.
        supportFragmentManager.beginTransaction().replace(R.id.settingsContainer, SettingsFragment()).commit()
        
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.show()
    }

    /**
     * Up goes through the back dispatcher, so it behaves like Back; returning true tells the
     * framework the navigation was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Holds the HTTP client, the last statistics reply and the working list of event types, and
     * builds every dialog view in code instead of from layouts.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * Replaced by each successful loadStats reply, so the detail dialog shows the newest
         * figures that have arrived.
         */
        private var cachedStats: JSONObject? = null

        /**
         * The four load calls only enqueue requests and return at once. Their replies can come
         * back in any order, which is why the model rows cope with a value that arrives before
         * their entries.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)

            // The logout, stat_detail, manage_entities and manage_insights rows all use
            // PreferenceClickListener, told apart by the number passed along with this fragment.
            findPreference<Preference>("logout")?.onPreferenceClickListener = PreferenceClickListener(0, this)
            configureSilenceThresholdPreference()
            // Hidden in code whatever the preference XML says.
            findPreference<SwitchPreferenceCompat>("use_whisperlite_dictionary")?.isVisible = false

            loadModels()
            loadCurrentModels()
            loadDictionary()
            loadStats()

            findPreference<Preference>("stat_detail")?.onPreferenceClickListener = PreferenceClickListener(5, this)

            // Returning true lets the ListPreference store the new id at once. The server save
            // runs in the background, and its outcome does not change the stored value.
            findPreference<ListPreference>("llm_model")?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                saveModelToServer("llm-model", newValue as String)
                true
            }

            findPreference<ListPreference>("search_model")?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                saveModelToServer("search-model", newValue as String)
                true
            }

            // The summary is built from newValue because the stored text changes only after this
            // listener returns true.
            findPreference<EditTextPreference>("whisper_dictionary")?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val dictionary = newValue as String
                updateDictionarySummary(dictionary)
                saveDictionary(dictionary)
                true
            }

            findPreference<Preference>("manage_entities")?.onPreferenceClickListener = PreferenceClickListener(2, this)
            findPreference<Preference>("manage_insights")?.onPreferenceClickListener = PreferenceClickListener(3, this)
        }
        /**
         * The change listener receives the switch's new value before it is stored, so that value
         * is passed on directly. The first call uses the stored setting, so the seek bar starts
         * hidden or shown to match it.
         */
        private fun configureSilenceThresholdPreference() {
            findPreference<SwitchPreferenceCompat>("manual_silence_threshold_enabled")?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    updateSilenceThresholdUi(newValue as Boolean)
                    true
                }

            val manualThresholdEnabled = PrefsHelper.isManualSilenceThresholdEnabled(requireContext())
            updateSilenceThresholdUi(manualThresholdEnabled)
        }

        /**
         * Converts dp to pixels and truncates toward zero: 10 at density 2.625 gives 26.25, which
         * becomes 26.
         */
        private fun dp(value: Int): Int {
            return (value * requireContext().resources.displayMetrics.density).toInt()
        }

        /**
         * Needs an attached fragment, because requireContext throws when the fragment has no
         * context.
         */
        private fun color(colorRes: Int): Int {
            return requireContext().getColor(colorRes)
        }

        /**
         * Builds a pill-shaped label. A dp(999) corner radius is more than half the view's height,
         * so both ends come out fully round. The fill uses alpha 28 of 255 (about 11%) and the
         * border alpha 80, both tinted with the accent.
         */
        private fun createSectionLabel(text: String, accentColor: Int): TextView {
            return TextView(requireContext()).apply {
                this.text = text
                textSize = 12f
                setTextColor(accentColor)
                setTypeface(typeface, Typeface.BOLD)
                background = GradientDrawable().apply {
                    cornerRadius = dp(999).toFloat()
                    setColor(ColorUtils.setAlphaComponent(accentColor, 28))
                    setStroke(dp(1), ColorUtils.setAlphaComponent(accentColor, 80))
                }
                setPadding(dp(10), dp(6), dp(10), dp(6))
            }
        }

        /**
         * The same pill as createSectionLabel but fainter (alpha 24 and 64) and with wider
         * padding. It becomes clickable and focusable only when onClick is given; without it the
         * tag is display-only.
         */
        private fun createActionTag(text: String, accentColor: Int, onClick: (() -> Unit)? = null): TextView {
            return TextView(requireContext()).apply {
                this.text = text
                textSize = 12f
                setTextColor(accentColor)
                setTypeface(typeface, Typeface.BOLD)
                background = GradientDrawable().apply {
                    cornerRadius = dp(999).toFloat()
                    setColor(ColorUtils.setAlphaComponent(accentColor, 24))
                    setStroke(dp(1), ColorUtils.setAlphaComponent(accentColor, 64))
                }
                setPadding(dp(12), dp(7), dp(12), dp(7))
                if (onClick != null) {
                    isClickable = true
                    isFocusable = true
                    setOnClickListener(LoginClickListener(3, onClick))
                }
            }
        }

        /**
         * Every card body goes through this, so all cards share the same vertical stacking and
         * 18dp inner padding.
         */
        private fun createCardBody(): LinearLayout {
            return LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(18), dp(18), dp(18))
            }
        }

        /**
         * A ScrollView takes only one direct child. Callers therefore add their rows to the
         * returned LinearLayout and give the ScrollView to the dialog.
         */
        private fun createDialogScrollContent(): Pair<ScrollView, LinearLayout> {
            val scrollView = ScrollView(requireContext())
            val content = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(4), dp(8), dp(4), dp(4))
            }
            scrollView.addView(content)
            return Pair(scrollView, content)
        }

        /**
         * Grey intro text at the top of each dialog, with 12dp below it to separate it from the
         * first card.
         */
        private fun createDialogDescription(text: String): TextView {
            return TextView(requireContext()).apply {
                this.text = text
                textSize = 13f
                setTextColor(color(R.color.text_secondary))
                setLineSpacing(dp(2).toFloat(), 1f)
                setPadding(dp(4), 0, dp(4), dp(12))
            }
        }

        /**
         * The card gets LinearLayout layout params, so it has to be added to a LinearLayout. The
         * 12dp bottom margin spaces cards stacked in the same column. Elevation is 0, so only the
         * accent-tinted stroke (alpha 70) outlines the card.
         */
        private fun wrapInCard(content: LinearLayout, accentColor: Int): MaterialCardView {
            return MaterialCardView(requireContext()).apply {
                radius = dp(20).toFloat()
                strokeWidth = dp(1)
                setStrokeColor(ColorUtils.setAlphaComponent(accentColor, 70))
                setCardBackgroundColor(color(R.color.surface))
                cardElevation = 0f
                useCompatPadding = false
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(12)
                }
                addView(content)
            }
        }

        /**
         * Shows one large bold value between a title pill and a small grey hint, all in the app's
         * accent colour.
         */
        private fun createHighlightCard(title: String, value: String, hint: String): MaterialCardView {
            val body = createCardBody().apply {
                addView(createSectionLabel(title, color(R.color.accent)))
            }
            body.addView(TextView(requireContext()).apply {
                text = value
                textSize = 24f
                setTextColor(color(R.color.white))
                setTypeface(typeface, Typeface.BOLD)
            })
            body.addView(TextView(requireContext()).apply {
                text = hint
                textSize = 12f
                setTextColor(color(R.color.text_secondary))
                setPadding(0, dp(6), 0, 0)
            })
            return wrapInCard(body, color(R.color.accent))
        }

        /**
         * The label has width 0 and weight 1, so it takes all the spare width and pushes the value
         * to the right edge.
         */
        private fun createMetricRow(label: String, value: String): LinearLayout {
            return LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, dp(8))
                addView(TextView(context).apply {
                    text = label
                    textSize = 14f
                    setTextColor(color(R.color.text_secondary))
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(TextView(context).apply {
                    text = value
                    textSize = 15f
                    setTextColor(color(R.color.white))
                    setTypeface(typeface, Typeface.BOLD)
                })
            }
        }

        /**
         * Adds one metric row per pair, in list order. An empty list gives a card that holds only
         * its title pill.
         */
        private fun createStatsCard(title: String, accentColor: Int, metrics: List<Pair<String, String>>): MaterialCardView {
            val body = createCardBody().apply {
                addView(createSectionLabel(title, accentColor))
            }
            metrics.forEach { (label, value) -> body.addView(createMetricRow(label, value)) }
            return wrapInCard(body, accentColor)
        }

        /**
         * Uses the secondary text colour for the stroke as well, so empty-state cards look muted
         * next to accent cards.
         */
        private fun createEmptyStateCard(message: String): MaterialCardView {
            val body = createCardBody().apply {
                addView(TextView(requireContext()).apply {
                    text = message
                    textSize = 13f
                    setTextColor(color(R.color.text_secondary))
                    setLineSpacing(dp(2).toFloat(), 1f)
                })
            }
            return wrapInCard(body, color(R.color.text_secondary))
        }

        /**
         * The today card reads the today* keys, while the all-time card reads differently named
         * keys such as llmSummaryCostRub. Any missing key reads as 0.0 and shows as a zero amount
         * instead of failing.
         */
        private fun buildStatsDetailView(obj: JSONObject): ScrollView {
            val (scrollView, content) = createDialogScrollContent()

            content.addView(
                createDialogDescription(
                    "Расходы считаются на сервере и синхронизируются с веб-версией VoiceLog. Здесь показана та же детализация, но в удобном мобильном виде."
                )
            )

            content.addView(
                createStatsCard(
                    "Сегодня",
                    color(R.color.accent),
                    listOf(
                        "STT" to fmt(obj.optDouble("todaySttCostRub", 0.0)),
                        "Итоги" to fmt(obj.optDouble("todaySummaryCostRub", 0.0)),
                        "Поиск" to fmt(obj.optDouble("todaySearchCostRub", 0.0)),
                        "Итого" to fmt(obj.optDouble("todayTotalCostRub", 0.0))
                    )
                )
            )
            content.addView(
                createStatsCard(
                    "За всё время",
                    color(R.color.text_secondary),
                    listOf(
                        "STT" to fmt(obj.optDouble("sttCostRub", 0.0)),
                        "Итоги" to fmt(obj.optDouble("llmSummaryCostRub", 0.0)),
                        "Поиск" to fmt(obj.optDouble("llmSearchCostRub", 0.0)),
                        "Итого" to fmt(obj.optDouble("totalCostRub", 0.0))
                    )
                )
            )
            content.addView(
                createHighlightCard(
                    title = "Среднее в день",
                    value = fmt(obj.optDouble("dailyAvgRub", 0.0)),
                    hint = "Средний расход по дням с накопленной историей VoiceLog"
                )
            )
            return scrollView
        }

        /**
         * Trims the text, then shows at most 80 characters. A 100-character text shows its first
         * 80 plus "…", an 80-character text shows in full with no ellipsis, and blank text shows
         * the default hint.
         */
        private fun updateDictionarySummary(dictionary: String) {
            val normalized = dictionary.trim()
            findPreference<EditTextPreference>("whisper_dictionary")?.summary =
                if (normalized.isEmpty()) {
                    "Синхронизируется с сервером: термины, имена и специальные слова для улучшения распознавания"
                } else {
                    "Синхронизировано с сервером: ${normalized.take(80)}${if (normalized.length > 80) "…" else ""}"
                }
        }

        /**
         * string() reads the whole body and closes it. A network failure, a non-2xx status or a
         * body that is not JSON leaves the field unchanged with no message. A reply without a
         * "dictionary" key passes an empty string on.
         */
        private fun loadDictionary() {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/settings/dictionary")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    response.body?.string()?.let { responseData ->
                        if (!response.isSuccessful) return
                        val dictionary = try { JSONObject(responseData).optString("dictionary", "") } catch (e: Exception) { return }
                        activity?.runOnUiThread(WebViewTask(this@SettingsFragment, 0, dictionary))
                    }
                }
            })
        }

        /**
         * Sends the whole text as {"dictionary": text} in a PUT, replacing what the server holds.
         */
        private fun saveDictionary(dictionary: String) {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val json = JSONObject().put("dictionary", dictionary).toString()
            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/settings/dictionary")
                .addHeader("Authorization", "Bearer $token")
                .put(json.toRequestBody("application/json".toMediaType()))
                .build()

            // A failed save is reported; the field keeps the new text, which the next load replaces.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    activity?.runOnUiThread { Toast.makeText(requireContext(), "Словарь не сохранён на сервере", Toast.LENGTH_SHORT).show() }
                }
                // The body is not needed, so the response is closed at once. A non-2xx status is
                // routed into onFailure, so it shows the same toast as a network error.
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    if (!response.isSuccessful) onFailure(call, IOException("HTTP ${response.code}"))
                }
            })
        }

        /**
         * Sends two independent requests, one per model row. Either can finish or fail without
         * affecting the other.
         */
        private fun loadCurrentModels() {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            loadModelFromServer("$serverUrl/api/voicelog/settings/llm-model", token, "llm_model")
            loadModelFromServer("$serverUrl/api/voicelog/settings/search-model", token, "search_model")
        }

        /**
         * Shared by both model rows: the URL picks the server setting and prefKey picks the row
         * that is updated.
         */
        private fun loadModelFromServer(url: String, token: String, prefKey: String) {
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    response.body?.string()?.let { responseData ->
                        if (!response.isSuccessful) return
                        // An empty or missing model id leaves the preference unchanged. Setting
                        // value in code does not call the change listener, so this does not send a
                        // save back to the server. It may run before loadModels has filled the
                        // entries, because the two requests are not ordered; loadModels then redraws the row.
                        val modelId = try { JSONObject(responseData).optString("model", "") } catch (e: Exception) { return }
                        if (modelId.isNotEmpty()) {
                            activity?.runOnUiThread {
                                // Runs on the main thread because preferences and their views may
                                // only be changed there.
                                findPreference<ListPreference>(prefKey)?.value = modelId
                            }
                        }
                    }
                }
            })
        }

        /**
         * Besides caching the full reply, it writes today's total into the stat_today title and
         * today's three parts into its summary.
         */
        private fun loadStats() {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/stats")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    response.body?.string()?.let { responseData ->
                        if (!response.isSuccessful) return
                        val obj = try { JSONObject(responseData) } catch (e: Exception) { return }
                        // Written on an OkHttp thread and read on the main thread in
                        // showStatsDetailDialog. It stays null until a request succeeds; until then
                        // the dialog shows the loading toast and requests the stats again.
                        cachedStats = obj
                        // Missing keys read as 0.0, so a partial reply still fills the row with
                        // zeros.
                        val totalToday = obj.optDouble("todayTotalCostRub", 0.0)
                        val stt = obj.optDouble("todaySttCostRub", 0.0)
                        val summary = obj.optDouble("todaySummaryCostRub", 0.0)
                        val search = obj.optDouble("todaySearchCostRub", 0.0)

                        activity?.runOnUiThread {
                            findPreference<Preference>("stat_today")?.let { preference ->
                                preference.title = "Сегодня · ${fmt(totalToday)}"
                                preference.summary =
                                    "STT ${fmt(stt)} • Итоги ${fmt(summary)} • Поиск ${fmt(search)}"
                            }
                        }
                    }
                }
            })
        }

        /**
         * Formats in the default locale with two decimals: 3.456 becomes "3.46 ₽" in an English
         * locale and "3,46 ₽" in a Russian one.
         */
        private fun fmt(value: Double): String = String.format("%.2f ₽", value)

        /**
         * Reached through the companion's onStatsDetailPressed.
         */
        private fun showStatsDetailDialog() {
            val obj = cachedStats
            // The dialog is built only from the cached reply. A tap before any reply arrived asks
            // for the stats again.
            if (obj == null) {
                loadStats()
                Toast.makeText(requireContext(), "Статистика ещё загружается...", Toast.LENGTH_SHORT).show()
                return
            }
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Детализация расходов")
                .setView(buildStatsDetailView(obj))
                .setPositiveButton("Закрыть", null)
                .create()
                .show()
        }

        /**
         * Both arrays are built from the same JSON elements in the same order, so ids[i] and
         * names[i] describe the same model. For example,
         * {"id":"a","name":"Fast","description":"cheap"} becomes entry "Fast (cheap)" with value
         * "a". Both model rows get the same lists.
         */
        private fun loadModels() {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/models")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    response.body?.string()?.let { responseData ->
                        if (!response.isSuccessful) return
                        // A reply that is not an array of items with id and name leaves the lists
                        // as they are.
                        val jsonArray = try { JSONArray(responseData) } catch (e: Exception) { return }
                        // getString throws when an element has no id or no name, and that aborts
                        // the whole update.
                        val ids = try { Array(jsonArray.length()) { jsonArray.getJSONObject(it).getString("id") } } catch (e: Exception) { return }
                        val names = try { Array(jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(it)
                            val desc = obj.optString("description", "")
                            var name = obj.getString("name")
                            // The description is appended in parentheses only when it is
                            // non-empty; otherwise the entry is the bare name.
                            if (desc.isNotEmpty()) name += " ($desc)"
                            name
                        } } catch (e: Exception) { return }
                        
                        activity?.runOnUiThread {
                            val llmPref = findPreference<ListPreference>("llm_model")
                            llmPref?.entries = names
                            llmPref?.entryValues = ids
                            // A value set before the entries drew "Not set": the rows redraw now.
                            llmPref?.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                            
                            val searchPref = findPreference<ListPreference>("search_model")
                            searchPref?.entries = names
                            searchPref?.entryValues = ids
                            searchPref?.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                        }
                    }
                }
            })
        }

        /**
         * Ranks the cases: manual mode wins, then a calibrated threshold above 0 is shown with its
         * value, and 0 or below counts as not yet calibrated. The seek bar is shown only in manual
         * mode.
         */
        private fun updateSilenceThresholdUi(manualThresholdEnabled: Boolean) {
            val manualSwitch = findPreference<SwitchPreferenceCompat>("manual_silence_threshold_enabled")
            val thresholdSeekBar = findPreference<SeekBarPreference>("silence_threshold")
            val adaptiveThreshold = PrefsHelper.getCalibratedSilenceThreshold(requireContext())

            manualSwitch?.summary = when {
                manualThresholdEnabled -> "Ручной режим включён. Используется заданное ниже значение."
                adaptiveThreshold > 0 -> "Авто режим включён. Последний вычисленный порог: $adaptiveThreshold."
                else -> "Авто режим включён. VoiceLog сам откалибрует чувствительность в начале записи."
            }

            if (thresholdSeekBar != null) {
                thresholdSeekBar.isVisible = manualThresholdEnabled
            }
        }

        /**
         * The model id travels as a URL-encoded query parameter, so "a b" is sent as "a+b", and
         * the POST body is empty. Failures and non-2xx replies are ignored, and the response is
         * closed without reading it.
         */
        private fun saveModelToServer(type: String, model: String) {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/settings/$type?model=${URLEncoder.encode(model, "UTF-8")}")
                .addHeader("Authorization", "Bearer $token")
                .post("".toRequestBody("application/json".toMediaType()))
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) = response.close()
            })
        }

        /**
         * Hands loadEntitiesFromServer a SettingsListFunction built from this fragment and 0 as
         * its callback.
         */
        private fun showEntityManagementDialog() {
            loadEntitiesFromServer(SettingsListFunction(this, 0) as (List<String>) -> Unit)
        }

        /**
         * The working list of event types. The entity dialog edits this list in place, and
         * onEntitiesLoaded replaces it with a new ArrayList.
         */
        var currentEntities = ArrayList<String>()

        /**
         * Creates views and shows a dialog, so it has to run on the main thread with the fragment
         * attached. It reads and changes currentEntities directly, not a copy.
         */
        fun buildEntityDialog() {
            val context = requireContext()
            val (scrollView, content) = createDialogScrollContent()

            content.addView(
                createDialogDescription(
                    "Эти типы помогают VoiceLog аккуратнее собирать карточки дня, структурировать поиск и обучаться на вашей обратной связи."
                )
            )

            val addCard = createCardBody().apply {
                addView(createSectionLabel("Новый тип события", color(R.color.accent)))
            }
            val inputLayout = TextInputLayout(context).apply {
                setBoxBackgroundColor(color(R.color.background))
                setBoxCornerRadii(dp(16).toFloat(), dp(16).toFloat(), dp(16).toFloat(), dp(16).toFloat())
                hint = "Например: поездка, идея, созвон"
                setBoxStrokeColor(ColorUtils.setAlphaComponent(color(R.color.accent), 120))
                setPadding(0, dp(12), 0, 0)
            }
            val input = TextInputEditText(context).apply {
                setTextColor(color(R.color.white))
                setHintTextColor(color(R.color.text_hint))
                setSingleLine(true)
            }
            inputLayout.addView(input)
            addCard.addView(inputLayout)
            val addButton = MaterialButton(context).apply {
                text = "Добавить"
                setTextColor(color(R.color.white))
                setBackgroundColor(color(R.color.accent))
                iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                insetTop = 0
                insetBottom = 0
                cornerRadius = dp(16)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(12)
                }
            }
            addCard.addView(addButton)
            content.addView(wrapInCard(addCard, color(R.color.accent)))

            val listLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            content.addView(listLayout)

            // A local function that rebuilds every row from currentEntities on each call. The
            // delete tags call it again to redraw after a removal.
            fun refreshEntityList(layout: LinearLayout) {
                layout.removeAllViews()
                if (currentEntities.isEmpty()) {
                    layout.addView(
                        createEmptyStateCard(
                            "Пока нет пользовательских типов. Добавьте только те категории, которые реально помогают вам разбирать день."
                        )
                    )
                    return
                }

                for (entity in currentEntities) {
                    val card = createCardBody().apply {
                        addView(LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            addView(TextView(context).apply {
                                this.text = entity
                                textSize = 17f
                                setTextColor(color(R.color.white))
                                setTypeface(typeface, Typeface.BOLD)
                                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                            })
                            addView(
                                createActionTag(
                                    "Удалить",
                                    color(R.color.recording_active)
                                ) {
                                    // remove drops the first equal string. Duplicates cannot exist
                                    // here because the add button refuses a name already in the
                                    // list.
                                    currentEntities.remove(entity)
                                    refreshEntityList(layout)
                                }
                            )
                        })
                        addView(TextView(context).apply {
                            text = "Используется в ежедневных итогах, поиске и карточках событий."
                            textSize = 13f
                            setTextColor(color(R.color.text_secondary))
                            setPadding(0, dp(8), 0, 0)
                        })
                    }
                    layout.addView(wrapInCard(card, color(R.color.accent)))
                }
            }

            // The input is trimmed, so "  идея " is stored as "идея". Blank input and exact
            // duplicates are ignored. The check is case-sensitive, so "Idea" and "idea" can both
            // be added.
            addButton.setOnClickListener {
                val text = input.text?.toString()?.trim()
                if (!text.isNullOrEmpty() && !currentEntities.contains(text)) {
                    currentEntities.add(text)
                    input.text?.clear()
                    refreshEntityList(listLayout)
                }
            }

            refreshEntityList(listLayout)

            // Cancel sends nothing to the server, but any adds and deletes have already changed
            // currentEntities.
            MaterialAlertDialogBuilder(context)
                .setTitle("Настройка событий")
                .setView(scrollView)
                .setPositiveButton("Сохранить", SettingsDialogClickListener(this@SettingsFragment))
                .setNegativeButton("Отмена", null)
                .create()
                .show()
        }

        private fun showInsightsDialog() {
            // Hands loadInsightsFromServer a SettingsListFunction built from this fragment and 1
            // as its callback.
            loadInsightsFromServer(SettingsListFunction(this, 1) as (List<InsightItem>) -> Unit)
        }

        /**
         * id is the server's key for the insight and becomes the last path segment of the DELETE
         * request.
         */
        data class InsightItem(val id: Long, val type: String, val insight: String)

        /**
         * Without a token the callback runs at once on the calling thread; otherwise it runs later
         * on an OkHttp thread. Every failure, whether network, HTTP status or parsing, ends in an
         * empty list, so the caller cannot tell an error from having no insights.
         */
        private fun loadInsightsFromServer(callback: (List<InsightItem>) -> Unit) {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return callback(emptyList())
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/settings/insights")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(emptyList())
                }

                override fun onResponse(call: Call, response: Response) {
                    response.body?.string()?.let { responseData ->
                        if (!response.isSuccessful) {
                            callback(emptyList())
                            return
                        }
                        try {
                            val jsonArray = JSONArray(responseData)
                            val items = ArrayList<InsightItem>()
                            for (i in 0 until jsonArray.length()) {
                                // getLong throws when any element has no numeric id, and the catch
                                // then turns the whole reply into an empty list.
                                val obj = jsonArray.getJSONObject(i)
                                // A missing type defaults to "general", which gets the grey accent
                                // in the dialog, and a missing insight text defaults to an empty
                                // string.
                                items.add(InsightItem(obj.getLong("id"), obj.optString("type", "general"), obj.optString("insight", "")))
                            }
                            callback(items)
                        } catch (e: Exception) {
                            callback(emptyList())
                        }
                    } ?: callback(emptyList())
                }
            })
        }

        /**
         * Deleting a card removes it from items itself, so the caller's list shrinks along with
         * the dialog.
         */
        fun buildInsightsDialog(items: ArrayList<InsightItem>) {
            val context = requireContext()
            val (scrollView, content) = createDialogScrollContent()

            content.addView(
                createDialogDescription(
                    "Здесь живут инсайты, которым VoiceLog научился на вашей обратной связи. Их можно быстро просмотреть и удалить, если правило больше не актуально."
                )
            )

            val listLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            content.addView(listLayout)

            fun refreshInsightsList(layout: LinearLayout) {
                layout.removeAllViews()
                if (items.isEmpty()) {
                    layout.addView(
                        createEmptyStateCard(
                            "Пока нет сохранённых инсайтов. Они появятся после отклонения карточек дня и обучения VoiceLog на ваших решениях."
                        )
                    )
                    return
                }

                for (item in items) {
                    // Matches on the lowercased type, so "Meeting" and "meeting" get the same
                    // colour. A "plan" card blends the accent 25% toward white, and any other type
                    // gets grey.
                    val accent = when (item.type.lowercase()) {
                        "meeting" -> color(R.color.accent)
                        "plan" -> ColorUtils.blendARGB(color(R.color.accent), color(R.color.white), 0.25f)
                        "call" -> color(R.color.recording_active)
                        else -> color(R.color.text_secondary)
                    }
                    val card = createCardBody().apply {
                        addView(LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            addView(createSectionLabel(item.type.uppercase(), accent).apply {
                                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                            })
                            addView(
                                createActionTag(
                                    "Удалить",
                                    color(R.color.recording_active)
                                ) {
                                    // The request is sent and the card is removed at once; the
                                    // reply is not awaited before redrawing.
                                    deleteInsightFromServer(item.id)
                                    items.remove(item)
                                    refreshInsightsList(layout)
                                }
                            )
                        })
                        addView(TextView(context).apply {
                            text = item.insight
                            textSize = 14f
                            setTextColor(color(R.color.white))
                            setLineSpacing(dp(3).toFloat(), 1f)
                            setPadding(0, dp(12), 0, 0)
                        })
                    }
                    layout.addView(wrapInCard(card, accent))
                }
            }

            refreshInsightsList(listLayout)

            MaterialAlertDialogBuilder(context)
                .setTitle("Мои инсайты")
                .setView(scrollView)
                .setPositiveButton("Закрыть", null)
                .create()
                .show()
        }

        /**
         * A network failure or error status is ignored, and the response is closed without reading
         * it.
         */
        private fun deleteInsightFromServer(id: Long) {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/settings/insights/$id")
                .addHeader("Authorization", "Bearer $token")
                .delete()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) = response.close()
            })
        }

        /**
         * Falls back in layers. No token gives an empty list. A network failure, non-2xx status,
         * missing body, bad JSON or an empty array gives the seven defaults. So the server can
         * never show the user an empty list here.
         */
        private fun loadEntitiesFromServer(callback: (List<String>) -> Unit) {
            val token = PrefsHelper.getAuthToken(requireContext())
            if (token == null) {
                callback(emptyList())
                return
            }
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/settings/entities")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(defaultEntities())
                }
                override fun onResponse(call: Call, response: Response) {
                    response.body?.string()?.let { responseData ->
                        if (!response.isSuccessful) {
                            callback(defaultEntities())
                            return
                        }
                        try {
                            val json = JSONObject(responseData)
                            // optString returns a JSON array value as its text, which is parsed
                            // again here. A missing key gives "[]", which leads to the defaults.
                            val typesArray = JSONArray(json.optString("entityTypes", "[]"))
                            val types = mutableListOf<String>()
                            for (i in 0 until typesArray.length()) {
                                // getString throws on an element that is not a string, and the
                                // catch then falls back to the defaults.
                                types.add(typesArray.getString(i))
                            }
                            callback(if (types.isEmpty()) defaultEntities() else types)
                        } catch (e: Exception) {
                            callback(defaultEntities())
                        }
                    } ?: callback(defaultEntities())
                }
            })
        }

        /**
         * Sends the full list as {"entityTypes": [...]} in a PUT, replacing the server's list.
         * Only a 2xx reply posts SettingsSaveTask with the list and 1 to the main thread; a
         * failure is silent.
         */
        fun saveEntitiesToServer(entities: List<String>) {
            val token = PrefsHelper.getAuthToken(requireContext()) ?: return
            val serverUrl = PrefsHelper.getServerUrl(requireContext())

            val json = JSONObject().put("entityTypes", JSONArray(entities)).toString()
            val request = Request.Builder()
                .url("$serverUrl/api/voicelog/settings/entities")
                .addHeader("Authorization", "Bearer $token")
                .put(json.toRequestBody("application/json".toMediaType()))
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) activity?.runOnUiThread(SettingsSaveTask(this@SettingsFragment, entities, 1))
                    response.close()
                }
            })
        }

        /**
         * The seven built-in types used whenever the server gives no usable list.
         */
        private fun defaultEntities(): List<String> = listOf("meeting", "call", "plan", "purchase", "idea", "insight", "entity")

        /**
         * Property initializers run while the fragment is constructed, so the client exists before
         * onCreatePreferences uses it, even though it is declared last. A connect or read that
         * takes longer than 10 seconds fails the call and runs onFailure.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        /**
         * Static helpers that take the fragment explicitly instead of using it as the receiver.
         */
        companion object {
            @JvmStatic
            fun onLogoutPressed(fragment: SettingsFragment, preference: Preference): Boolean {
                // Logout happens first, then only this settings activity is finished. Returning
                // true marks the click as handled.
                PrefsHelper.logout(fragment.requireContext())
                fragment.requireActivity().finish()
                return true
            }

            @JvmStatic
            fun onStatsDetailPressed(fragment: SettingsFragment, preference: Preference): Boolean {
                fragment.showStatsDetailDialog()
                return true
            }

            @JvmStatic
            fun onEntityManagePressed(fragment: SettingsFragment, preference: Preference): Boolean {
                fragment.showEntityManagementDialog()
                return true
            }

            @JvmStatic
            fun onInsightsPressed(fragment: SettingsFragment, preference: Preference): Boolean {
                fragment.showInsightsDialog()
                return true
            }

            @JvmStatic
            fun updateDictionaryField(fragment: SettingsFragment, dictionary: String) {
                fragment.findPreference<EditTextPreference>("whisper_dictionary")?.let {
                    it.text = dictionary
                    fragment.updateDictionarySummary(dictionary)
                }
            }

            @JvmStatic
            fun onEntitiesLoaded(fragment: SettingsFragment, entities: List<String>): Unit? {
                // A fresh ArrayList is stored, so the dialog's edits never change the list that
                // was passed in. The return value is null when the fragment is no longer attached
                // to an activity.
                fragment.currentEntities = ArrayList(entities)
                return fragment.activity?.runOnUiThread(ActionRunnable(1, fragment))
            }

            // ArrayList copies the loaded list (in SettingsSaveTask), so the deletes in the dialog
            // change only this copy.
            @JvmStatic
            fun onInsightsLoaded(fragment: SettingsFragment, items: List<InsightItem>): Unit? =
                fragment.activity?.runOnUiThread(SettingsSaveTask(fragment, items, 0))

            /** The summary counts the list that was sent once the server accepted it, not a count read back. */
            @JvmStatic
            fun refreshEntityCount(fragment: SettingsFragment, entities: List<String>) {
                // For example, saving the seven default types shows "Активных типов: 7".
                fragment.findPreference<Preference>("manage_entities")?.summary = "Активных типов: ${entities.size}"
            }
        }
    }
}
