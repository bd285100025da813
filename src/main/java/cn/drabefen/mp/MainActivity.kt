/*
 * Hosts a Compose UI that shows a splash screen and then a WebView page whose address carries the
 * app version, an optional device id and a random number. The activity routes the system back
 * button through its own handler. That handler navigates back inside the tagged WebView when it
 * can, and otherwise needs a second press within two seconds to close the app. A shared background
 * HandlerThread is started in onCreate and quit in onDestroy, so it lives only as long as the
 * activity.
 */
package cn.drabefen.mp

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.HandlerThread
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import java.util.Random

class MainActivity : ComponentActivity() {
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0,
     * meaning no such press yet.
     */
    private var backPressedTime = 0L
    private val backPressThreshold = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 处理系统返回键
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })

        // Stored in the top-level handlerThread so other code can post work to it; a recreated
        // activity starts a fresh thread and overwrites the reference.
        handlerThread = HandlerThread("mp-print").apply { start() }

        setContent {
            MPTheme {
                MPApp()
            }
        }
    }

    override fun onDestroy() {
        // quitSafely lets messages that are already due run before the looper stops.
        handlerThread.quitSafely()
        super.onDestroy()
    }

    private fun handleBackPress() {
        // If no view under the content view carries the tag, webView is null and the press falls
        // through to the exit checks.
        val webView = findViewById<ViewGroup>(android.R.id.content) // 父布局容器
            ?.findViewWithTag<WebView>("webViewTag")  // 通过Tag获取WebView实例

        when {
            webView?.canGoBack() == true -> webView.goBack()
            // Example: the toast is shown at t=10000 and the next press comes at 11500; 10000+2000
            // > 11500, so the activity finishes. With the initial 0, the first press can only show
            // the toast.
            backPressedTime + backPressThreshold > System.currentTimeMillis() -> finish()
            else -> {
                Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                backPressedTime = System.currentTimeMillis()
            }
        }
    }
}

/**
 * Reading this before MainActivity.onCreate has assigned it throws, because a lateinit property
 * has no default value.
 */
lateinit var handlerThread: HandlerThread

@SuppressLint("HardwareIds","StringFormatInvalid")
@Composable
fun MPApp() {
    var isLoading by remember { mutableStateOf(true) }
    val context = LocalContext.current
    // 获取设备标识
    val deviceId = remember {
        try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }
    // Drawn once in the range 0..999999 and kept across recompositions by remember; it is sent as
    // the rnd parameter.
    val randomNum = remember { Random().nextInt(1000000) }
    // Falls back to 1.0.0 only if the package lookup throws.
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "1.0.0"
        }
    }
    val baseUrl = remember {

        val url = StringBuilder("https://mp-home.example/home.html")
        url.append("?ver=$versionName")
        // The did parameter is left out when the id is null or the read threw, since both cases
        // yield an empty string.
        if (deviceId.isNotEmpty()) url.append("&did=$deviceId")
        url.append("&rnd=$randomNum")
        url.toString()
    }
    // The splash screen's onFinished callback flips isLoading, and recomposition then switches
    // this function to the WebView branch.
    if (isLoading) {
        SplashScreen(
            onFinished = { isLoading = false },
            modifier = Modifier.systemBarsPadding()
        )
    } else {
        WebViewScreen(baseUrl, Modifier.fillMaxSize())
    }
}

@Composable
fun MPTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // darkTheme defaults to false, and the call in MainActivity passes no value, so that call gets
    // the light scheme.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = Color(0xFFBB86FC), // 示例自定义颜色
            onPrimary = Color.Black,
            secondary = Color(0xFF03DAC6),
            onSecondary = Color.Black,
            tertiary = Color(0xFF3700B3),
            background = Color(0xFF121212),
            onBackground = Color.White,
            surface = Color(0xFF121212),
            onSurface = Color.White
        )
    } else {
        lightColorScheme(
            primary = Color(0xFF6200EE),
            onPrimary = Color.White,
            secondary = Color(0xFF03DAC6),
            onSecondary = Color.Black,
            tertiary = Color(0xFF3700B3),
            background = Color.White,
            onBackground = Color.Black,
            surface = Color.White,
            onSurface = Color.Black
        )
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = MaterialTheme.typography, // 可自定义字体
        content = content
    )
}
