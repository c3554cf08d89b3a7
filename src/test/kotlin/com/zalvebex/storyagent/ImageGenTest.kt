/*
 * Drives the image and video generation sheet through a headless Compose host, with both image
 * backends pointed at a local MediaServer through the "image_gen" preferences. Each test opens the
 * sheet from the chat tab, types a prompt, and may pick reference images through a content-picker
 * intent that Robolectric answers. It then runs a generate button and checks the status text, the
 * files written into the image and video libraries, and the requests and community reports the
 * servers recorded. Setup records which library files already exist, so only files produced during
 * a test are asserted on and deleted afterwards.
 */
package com.zalvebex.storyagent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import composestub.HeadlessHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import stubs.servers.MediaServer
import stubs.servers.solidPng
import java.io.File

class ImageGenTest : AppTest() {
    @get:Rule val tmp = TemporaryFolder()
    private val media = MediaServer()
    /**
     * A getter, not a stored list, so each access asks ProjectIo for the current directories.
     */
    private val libs get() = listOf(ProjectIo.imagesDir(), ProjectIo.videosDir())
    /**
     * A missing directory makes listFiles return null, which counts as empty, so the before/after
     * difference still works when nothing has been generated yet.
     */
    private fun libFiles() = libs.flatMap { it.listFiles()?.toList() ?: emptyList() }.toSet()
    /**
     * Snapshot taken in setup; subtracting it from libFiles leaves only the files a test produced.
     */
    private var before = setOf<File>()
    /** The topmost folder of the shared storage path that did not exist before the test. */
    private var made: File? = null

    /**
     * Preferences and the paid-tier cache are reset before the sheet reads them. Video polling is
     * shortened so a task can settle within about 48 × 20 ms, roughly one second.
     */
    @Before fun pointAtMedia() {
        app.getSharedPreferences("image_gen", Context.MODE_PRIVATE).edit().clear()
            .putString("agnes_base", media.base).putString("sense_base", media.base).commit()
        ImageGen.paidPrices = emptyList(); ImageGen.paidBalance = ""
        AgnesVideo.pollMs = 20; AgnesVideo.maxPolls = 48
        // Walks from the root directory up through its parents and keeps the outermost one that
        // does not exist. Example: if /x exists but /x/a and /x/a/b do not, made is /x/a, so
        // cleanUp removes the directories created above the root and none that were there before.
        made = generateSequence(ProjectIo.rootDir()) { it.parentFile }.lastOrNull { !it.exists() }
        before = libFiles()
    }

    /**
     * Only files absent from the setup snapshot are deleted, so a library that already held files
     * keeps them.
     */
    @After fun cleanUp() {
        media.close()
        (libFiles() - before).forEach { it.delete() }
        made?.deleteRecursively()
    }

    private fun openSheet(): HeadlessHost {
        val host = launch()
        host.waitText("🎨")
        host.clickText("🎨")                                      // the chat tab's button
        host.waitText("生成图片")
        return host
    }

    /** Types into the text field that follows [label]. */
    private fun HeadlessHost.type(label: String, text: String) {
        val all = allNodes(); val at = findByText(label)!!.id
        // Starts at the label's position in allNodes order and takes the first node from there
        // that accepts SetText, so the label's own node is chosen when it is itself the field.
        val field = all.drop(all.indexOfFirst { it.id == at }).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        setText(field, text)
    }

    /** Clicks [button] and waits until it shows again (busy over). */
    private fun HeadlessHost.run(button: String) {
        clickText(button)
        // Returns as soon as the button text is found again, which relies on the button text being
        // replaced while the sheet is busy.
        waitFor("$button to finish") { findByText(button) != null }
    }

    /** Picks a PNG through the sheet's picker. */
    private fun HeadlessHost.pick(name: String) {
        // solidPng gives real PNG bytes at a 1:1 ratio, so the app can decode the picked file.
        val f = File(tmp.root, name).apply { writeBytes(solidPng(name, "1:1")) }
        clickText("＋参考图")
        val activity = controller!!.get()
        // Robolectric records activities started for a result; the next one must be the content
        // picker, and it is answered with RESULT_OK and a file URI as if a file had been chosen.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitText("已加参考图", substring = true)
    }

    /**
     * Generated files with one extension, counted against the setup snapshot.
     */
    private fun gen(ext: String) = (libFiles() - before).filter { it.name.endsWith(ext) }

    /**
     * The default model runs first at 16:9, then the second model button is chosen and the sheet
     * runs again; both results must land in the image library and be reported.
     */
    @Test fun anImageFromAPromptWithAgnesThenSenseNova() {
        val host = openSheet()
        host.type("提示词（画面描述）", "雨夜的地铁站")
        host.clickText("16:9")
        host.run("生成图片")
        val first = gen(".png").single()
        host.assertText("✅ 已生成，存进图片库：images/${first.name}")
        // The saved file decodes to 64×36, a 16:9 shape that matches the ratio button clicked
        // above.
        assertEquals(64 to 36, javax.imageio.ImageIO.read(first).let { it.width to it.height })
        assertTrue(host.allNodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("生成预览") })
        host.clickText("SenseNova")
        host.run("生成图片")
        // single with a predicate requires exactly one new PNG besides the first.
        val second = gen(".png").single { it != first }
        host.assertText("✅ 已生成，存进图片库：images/${second.name}")
        // Reports arrive asynchronously, so the count is awaited before their model fields are
        // checked in the order the models were used.
        host.waitFor("both reports") { community.reports.count { it.optString("kind") == "image" } == 2 }
        assertEquals(listOf("agnes", "sensenova"), community.reports.map { it.optString("model") })
    }

    /**
     * One picked reference sends an edit request with refs 1. The second pick adds to the list
     * instead of replacing it, so the next request carries refs 2.
     */
    @Test fun pickedReferencesEditWithOneAndComposeWithSeveral() {
        val host = openSheet()
        host.type("提示词（画面描述）", "让她撑伞")
        host.pick("girl.png")
        host.run("生成图片")
        host.assertText("✅ 已生成", substring = true)
        host.pick("boy.png")
        host.assertText("（可多选，当前 2 张）", substring = true)
        host.run("生成图片")
        assertEquals(listOf(1, 2), media.imageRequests.map { it.getInt("refs") })
        // Both results are stored under names beginning gen_.
        assertEquals(2, gen(".png").count { it.name.startsWith("gen_") })
    }

    /**
     * With maxPolls at 1, the text-mode video stops polling before the task finishes. The status
     * names the task id and the id is placed in the task-id field. After polling is restored to
     * 48, the task is queried by hand.
     */
    @Test fun aVideoInEachModeAndATaskQueriedByHand() {
        val host = openSheet()
        host.clickText("视频")
        host.type("提示词（画面描述）", "雨夜里她回头")
        AgnesVideo.maxPolls = 1
        host.run("生成视频")
        val id = media.tasks.keys.single()
        host.assertText("⏳ 视频还在生成（任务号 $id），稍后用任务号查询")
        // The pending task id is also written into an editable field, ready for a manual query.
        assertTrue(host.allNodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == id })
        AgnesVideo.maxPolls = 48
        host.type("任务号", id)
        // Each waitFor round runs the query again, because one query may still find the task
        // running.
        host.waitFor("the task done") { host.run("查询"); host.findByText("✅ 视频已生成", substring = true) != null }
        host.assertText("✅ 视频已生成，存进视频库：videos/agnes_$id.mp4（任务号 $id）")
        // The saved .mp4 holds the body MediaServer returned for the text-mode task.
        assertTrue(File(ProjectIo.videosDir(), "agnes_$id.mp4").readText().startsWith("placeholder video $id (text)"))
        host.clickText("参考图")
        host.pick("hero.png")
        host.run("生成视频")
        host.clickText("首尾帧")
        host.pick("dawn.png")
        host.clickText("首帧")
        host.run("生成视频")
        assertEquals(setOf("text", "reference", "keyframe"), media.tasks.values.map { it.mode }.toSet())
        // Three videos: the text-mode one fetched by the manual query, plus the reference and
        // keyframe runs.
        assertEquals(3, gen(".mp4").size)
        host.assertText("✅ 视频已生成", substring = true)
        host.waitFor("the video reports") { community.reports.count { it.optString("kind") == "video" } == 3 }
    }

    /**
     * The paid tab lists prices and an unpaid balance and refuses to generate. Once the community
     * server grants the device one image, the same run succeeds and the balance drops to 0.
     */
    @Test fun thePaidTierShowsPricesAndBalanceAndRefusesWhileUnpaid() {
        val host = openSheet()
        host.clickText("付费")
        host.waitText("未开通付费生图（余额 0）")
        host.assertText("1K · 0.1 元/张")
        host.assertText("4K · 0.5 元/张（暂停）")
        host.type("提示词（画面描述）", "城堡")
        host.run("生成图片")
        host.assertText("付费生图被拒：未开通付费生图或余额不足")
        // The refusal happens before any request reaches MediaServer and before any file is
        // written.
        assertTrue(gen(".png").isEmpty() && media.imageRequests.isEmpty())
        // The cache loadPaid restores is the one the sheet fetched.
        ImageGen.paidPrices = emptyList(); ImageGen.loadPaid()
        // Three price entries are cached, while only the 1K and 4K lines are asserted on screen
        // above.
        assertEquals("未开通付费生图（余额 0）" to 3, ImageGen.paidBalance to ImageGen.paidPrices.size)
        // Grants this device one paid image on the community server, keyed by its device id.
        community.paid[ZalvebexServer.deviceId] = 1
        host.run("生成图片")
        host.assertText("✅ 付费生图完成", substring = true)
        host.waitText("付费余额：剩 0 张")
    }

    /**
     * Each missing input is reported by the sheet before any network call: an empty prompt,
     * reference mode with no reference, and keyframe mode with no frame.
     */
    @Test fun anEmptyPromptOrAMissingReferenceGetsItsMessage() {
        val host = openSheet()
        host.clickText("生成图片")
        host.assertText("先写提示词（想要的画面）")
        host.clickText("视频")
        host.type("提示词（画面描述）", "she turns")
        host.clickText("参考图")
        host.run("生成视频")
        host.assertText("reference 模式要先选参考图")
        host.clickText("首尾帧")
        host.run("生成视频")
        host.assertText("keyframe 模式要至少一张首帧/尾帧图")
        // The agent's tools reach the same clients without the sheet's checks.
        assertTrue(ImageGen.agnesEdit(emptyList(), "p", "", "").startsWith("图生图要参考图"))
        // An unreadable reference path yields an error string instead of a started task.
        assertEquals("参考图读不到：images/none.png", AgnesVideo.reference("p", listOf("images/none.png"), "5", ""))
        // None of the refused calls reached MediaServer.
        assertTrue(media.tasks.isEmpty() && media.imageRequests.isEmpty())
    }

    /**
     * The helpers pull the task id, the video path or the decoded image out of a status text; each
     * returns null when the text or the file lacks it.
     */
    @Test fun resultTextsGiveTheirPathsAndTaskIds() {
        assertEquals("vid_ab-12", extractTaskId("⏳ 视频还在生成（任务号 vid_ab-12），稍后再查"))
        assertNull(extractTaskId("reference 模式要先选参考图"))
        assertEquals("videos/agnes_vid_1.mp4", extractVideoPath("✅ 视频已生成，存进视频库：videos/agnes_vid_1.mp4（任务号 vid_1）"))
        assertNull(extractVideoPath("生成失败：HTTP 500"))
        ProjectIo.imagesDir().mkdirs()
        File(ProjectIo.imagesDir(), "gen_1.png").writeBytes(solidPng("x", "2:3"))
        // A 2:3 solidPng decodes to 42×64, so decodeGenerated resolves the images/ path against
        // the library and decodes it.
        assertEquals(42 to 64, decodeGenerated("✅ 已生成，存进图片库：images/gen_1.png")!!.let { it.width to it.height })
        assertNull(decodeGenerated("✅ 已生成，存进图片库：images/gone.png"))
    }

    /**
     * In the video tab, reference mode adds a.png to v and keyframe mode adds b.png to i. The
     * image tab then adds c.png to i as well, so the message counts 2. A null path sets the error
     * message and clears busy.
     */
    @Test fun aPickedImageGoesToTheListOfTheTabAndMode() {
        val tab = mutableStateOf("video"); val mode = mutableStateOf("reference")
        val v = mutableStateOf(listOf<String>()); val i = mutableStateOf(listOf<String>())
        val result = mutableStateOf(""); val busy = mutableStateOf(true)
        applyRefPickResult("images/a.png", tab, mode, v, i, result, busy)
        mode.value = "keyframe"
        applyRefPickResult("images/b.png", tab, mode, v, i, result, busy)
        assertEquals(listOf("images/a.png") to listOf("images/b.png"), v.value to i.value)
        tab.value = "image"
        applyRefPickResult("images/c.png", tab, mode, v, i, result, busy)
        assertEquals("已加参考图 images/c.png（可多选，当前 2 张）", result.value)
        busy.value = true
        applyRefPickResult(null, tab, mode, v, i, result, busy)
        assertEquals("这张图读不进来，换一张试试" to false, result.value to busy.value)
    }
}
