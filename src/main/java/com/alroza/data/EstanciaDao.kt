/*
 * Room queries over the estancias table. Flows feed the screens and re-emit when the table
 * changes. Suspend calls serve the sync pass, which reads pending rows, replaces rows by id and
 * prunes old ones.
 */
package com.alroza.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EstanciaDao {
    /**
     * Newest entry first, so the first element is the most recent car still inside.
     */
    @Query("SELECT * FROM estancias WHERE parqueoId = :p AND estado = 'dentro' ORDER BY entrada DESC")
    fun dentro(p: String): Flow<List<Estancia>>

    /**
     * A row matches if it entered or left at or after desde, or if it is still inside regardless
     * of age; a null salida fails only the salida test.
     */
    @Query(
        "SELECT * FROM estancias WHERE parqueoId = :p AND " +
            "((entrada >= :desde OR salida >= :desde) OR estado = 'dentro')"
    )
    fun movimientosDesde(p: String, desde: Long): Flow<List<Estancia>>

    @Query("SELECT * FROM estancias WHERE id = :id")
    suspend fun obtener(id: String): Estancia?

    @Query("SELECT * FROM estancias WHERE parqueoId = :p AND estado = 'dentro' AND placa = :placa ORDER BY entrada DESC LIMIT 1")
    suspend fun buscarDentro(p: String, placa: String): Estancia?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun guardar(e: Estancia)

    @Query("SELECT COUNT(*) FROM estancias WHERE pendiente = 1")
    fun cuantosPendientes(): Flow<Int>

    @Query("SELECT * FROM estancias WHERE pendiente = 1")
    suspend fun pendientes(): List<Estancia>

    @Query("SELECT id FROM estancias WHERE parqueoId = :p AND estado = 'dentro' AND pendiente = 0")
    suspend fun idsDentroSincronizados(p: String): List<String>

    @Query("DELETE FROM estancias WHERE id IN (:ids)")
    suspend fun borrar(ids: List<String>)

    @Query("DELETE FROM estancias WHERE salida IS NOT NULL AND salida < :antes")
    suspend fun limpiarViejas(antes: Long)

    @Query("DELETE FROM estancias")
    suspend fun borrarTodo()
}
