/*
 * Mutable holder for one sync-table row. Every field is boxed and starts null, so an unset value
 * reads as null, and unboxing it into a primitive throws NullPointerException.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.Date;

/**
 * One row of a sync table: the source id (FID), its version (FVERSION), its sync status (FSYNC)
 * and when it last changed (FMODIFY_TIME).
 */
public class SyncData {
    private Long id;

    private Integer version;

    private Integer status;

    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
