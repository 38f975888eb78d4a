// Views of res/layout/activity_launcher.xml as the removed kotlin-android-extensions plugin gave them:
// one property per view the importers read, looked up by id each time.
package kotlinx.android.synthetic.main.activity_launcher

import android.app.Activity
import android.widget.VideoView
import com.pridevo.unifi.R

val Activity.videoView get() = findViewById<VideoView>(R.id.videoView)
