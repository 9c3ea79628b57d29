package app.share

import app.share.TransferStatus.ACTIVE
import app.share.TransferStatus.CANCELLED
import app.share.TransferStatus.EXPIRED
import app.share.TransferStatus.PAUSED
import app.share.TransferStatus.REVOKED
import org.junit.Assert.assertEquals
import org.junit.Test

class TransferStateMapperTest {
  private val m = TransferStateMapper.instance

  @Test
  fun mapsErrorCodes() {
    assertEquals(REVOKED, m.mapErrorCode(403, "device_binding_revoked"))
    assertEquals(CANCELLED, m.mapErrorCode(404, "transfer_cancelled"))
    assertEquals(EXPIRED, m.mapErrorCode(410, "transfer_expired"))
    assertEquals(EXPIRED, m.mapErrorCode(404, "transfer_not_found"))
    for (status in listOf(403, 409, 410, 500)) assertEquals(PAUSED, m.mapErrorCode(status, "other"))
  }

  @Test
  fun parsesStates() {
    mapOf("complete" to ACTIVE, "active" to ACTIVE, "cancelled" to CANCELLED, "expired" to EXPIRED, "x" to ACTIVE)
      .forEach { (state, status) -> assertEquals(state, status, m.parseTransferState(state)) }
  }
}
