package alarm.db

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import yash.naplarmuno.database.AlarmRoomDatabase

/**
 * The screens' access to the stored alarms. Counts and single alarms are read on the calling
 * thread; updates and deletes run in the background and outlive the screen that asked for them.
 */
@OptIn(DelicateCoroutinesApi::class)
class AlarmViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: AlarmDao = AlarmRoomDatabase.getInstance(application).alarmDao()

    val alarms: LiveData<List<Alarm>> = dao.getAllLiveData()

    val allAlarms: LiveData<List<Alarm>>
        get() = alarms

    fun getAlarmById(id: Int): Alarm? = dao.getById(id)

    fun getAlarmCount(): Int = dao.countAll()

    fun countFavorites(): Int = dao.countFavorites()

    fun getFavoritesCount(): Int = countFavorites()

    fun countActiveSchedules(alarmId: Int): Int = dao.countRoutinesForAlarm(alarmId)

    fun updateAlarm(alarm: Alarm) {
        GlobalScope.launch { dao.update(alarm) }
    }

    fun deleteAlarm(alarm: Alarm) {
        GlobalScope.launch { dao.delete(alarm) }
    }
}
