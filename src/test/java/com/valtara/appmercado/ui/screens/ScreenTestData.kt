package com.valtara.appmercado.ui.screens

import android.content.Context
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** A real view model on an in-memory Room database, and sessions stored through its DAO. */
class ScreenTestData {
    val context: Context = ApplicationProvider.getApplicationContext()
    val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
    val vm = ShoppingViewModel(repository, GoogleAuthManager(context))
    val money: NumberFormat = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

    fun session(name: String, timestamp: Long, total: Double = 0.0, imported: Boolean = false, discount: Double = 0.0) =
        runBlocking {
            val session = ShoppingSession(
                monthYear = monthKey(timestamp), timestamp = timestamp, totalAmount = total,
                isImported = imported, establishmentName = name, discountAmount = discount
            )
            session.copy(id = db.shoppingDao().insertSession(session))
        }

    /**
     * Stops the view model's work. The in-memory database stays open: the screen's own flows may
     * still query it until the composition is disposed, after @After, and it goes with the test
     * class's JVM.
     */
    fun close() {
        vm.viewModelScope.cancel()
    }

    fun sessions() = runBlocking { repository.getAllSessionsDirect() }

    companion object {
        /** Runs the main looper, where the view model works, until the condition holds. */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }

        fun at(year: Int, month: Int, day: Int): Long =
            Calendar.getInstance().apply { set(year, month, day, 12, 0, 0) }.timeInMillis

        fun monthKey(timestamp: Long): String = SimpleDateFormat("MM/yyyy", Locale.getDefault()).format(timestamp)
    }
}
