package com.alroza.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Base local persistente (Room/SQLite) con las estancias del parqueo.
 */
@Database(entities = [Estancia::class], version = 3, exportSchema = true)
abstract class BaseLocal : RoomDatabase() {
    abstract fun estancias(): EstanciaDao

    companion object {
        /**
         * Builds a new instance on each call; no migrations are written, so an older on-disk version
         * is dropped and created afresh.
         */
        fun crear(context: Context): BaseLocal =
            Room.databaseBuilder(context, BaseLocal::class.java, "alroza.db").fallbackToDestructiveMigration().build()
    }
}
