package `in`.eldevel.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * No layout is set; this only forwards to MainActivity.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Instantly transition to MainActivity without any splash delay
        startActivity(Intent(this, MainActivity::class.java))
        // Back then does not return here.
        finish()
    }
}
