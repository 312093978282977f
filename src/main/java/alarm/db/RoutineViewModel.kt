package alarm.db

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import yash.naplarmuno.database.AlarmRoomDatabase

/**
 * The screens' access to the stored routines and their alarms. The suspending members run on
 * Room's executors; the others read on the calling thread.
 */
class RoutineViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: RoutineDao = AlarmRoomDatabase.getInstance(application).routineDao()

    private val allRoutines: LiveData<List<Routine>> = dao.getAllLiveData()

    fun routines(): LiveData<List<Routine>> = allRoutines

    /**
     * The enabled routines only: these are the ones to be armed again.
     */
    fun getRoutinesList(): List<Routine> = dao.getAll().filter { it.isEnabled }

    fun getRoutineCount(): Int = dao.countAll()

    fun getRoutine(id: Int): Routine = dao.getById(id)

    fun getAlarmsForRoutine(id: Int): List<Alarm> = dao.findAlarmsByRoutineId(id)

    suspend fun getAlarmNames(id: Int): List<String> = dao.getAlarmNames(id)

    suspend fun insertRoutine(routine: Routine): Long = dao.insert(routine) as Long

    suspend fun linkPair(pair: IntPair) = dao.insertLink(pair)

    suspend fun addAlarmToRoutine(pair: IntPair) = linkPair(pair)

    suspend fun update(routine: Routine) {
        dao.update(routine)
    }

    suspend fun updateRoutine(routine: Routine) = update(routine)

    suspend fun delete(routine: Routine) = dao.delete(routine)
}
