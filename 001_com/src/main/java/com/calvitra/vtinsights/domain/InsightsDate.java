/*
 * JPA entity mapped to the dim_date table. Each row stands for one calendar day, already broken
 * into parts: day, week, month, quarter and year numbers and names, the first and last day of its
 * week, month, quarter and year, two formatted strings and a weekend flag. The class only holds
 * these values through plain getters and setters; nothing here computes them or checks that they
 * agree, so they are only as consistent as the stored rows. InsightsDateStore filters on these
 * columns to find the row for a date or period.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

@Entity
@Table(name = "dim_date")
public class InsightsDate {

    /**
     * The generator is registered as dim_date_id_seq but reads the database sequence date_id_seq;
     * the generator attribute must keep matching the SequenceGenerator name, not the sequence
     * name.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "dim_date_id_seq")
    @SequenceGenerator(name="dim_date_id_seq", sequenceName="date_id_seq", allocationSize=0)
    private Long dateDimId;

    /**
     * The day the row stands for. InsightsDateStore.findByDateActual matches on it, and
     * findFirstDate orders by it to find the earliest row.
     */
    private Date dateActual;

    /**
     * Primitive long and int fields here cannot hold a NULL column value, so a row with NULL in
     * one of them fails to load.
     */
    private long epoch;
    private String daySuffix;
    private String dayName;
    /**
     * dayOfYear, weekOfYear, monthActual, quarterActual and yearActual are the numbers the
     * InsightsDateStore queries filter on; the native queries name them in snake_case, such as
     * year_actual, so these fields must map to those column names.
     */
    private int dayOfWeek;
    private int dayOfMonth;
    private int dayOfYear;
    private int weekOfMonth;
    private int weekOfYear;
    /**
     * A String, unlike the int weekOfYear; findOneByWeekOfYearAndYearActual matches weekOfYear,
     * never this field.
     */
    private String weekOfYearIso;
    private String monthName;
    private String monthNameAbbreviated;
    private String quarterName;
    private int monthActual;
    private int quarterActual;
    private int yearActual;
    /**
     * Period boundaries are stored on every row rather than derived from dateActual, so every day
     * in one month should carry the same firstDayOfMonth and lastDayOfMonth.
     */
    private Date firstDayOfWeek;
    private Date lastDayOfWeek;
    private Date firstDayOfMonth;
    private Date lastDayOfMonth;
    private Date firstDayOfQuarter;
    private Date lastDayOfQuarter;
    private Date firstDayOfYear;
    private Date lastDayOfYear;
    /**
     * The layout of these formatted strings comes from the stored rows; nothing in the class
     * builds or parses them.
     */
    private String mmyyyy;
    private String mmddyyyy;
    private boolean weekendIndr;

    public Long getDateDimId() {
        return dateDimId;
    }

    public void setDateDimId(Long dateDimId) {
        this.dateDimId = dateDimId;
    }

    public Date getDateActual() {
        return dateActual;
    }

    public void setDateActual(Date dateActual) {
        this.dateActual = dateActual;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public String getDaySuffix() {
        return daySuffix;
    }

    public String getDayName() { return dayName; }

    public void setDaySuffix(String daySuffix) { this.daySuffix = daySuffix; }

    public void setDayName(String dayName) { this.dayName = dayName; }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getDayOfYear() {
        return dayOfYear;
    }

    public int getWeekOfMonth() {
        return weekOfMonth;
    }

    public int getWeekOfYear() {
        return weekOfYear;
    }

    public void setDayOfWeek(int dayOfWeek) { this.dayOfWeek = dayOfWeek; }

    public void setDayOfMonth(int dayOfMonth) { this.dayOfMonth = dayOfMonth; }

    public void setDayOfYear(int dayOfYear) { this.dayOfYear = dayOfYear; }

    public void setWeekOfMonth(int weekOfMonth) { this.weekOfMonth = weekOfMonth; }

    public void setWeekOfYear(int weekOfYear) { this.weekOfYear = weekOfYear; }

    public String getWeekOfYearIso() {
        return weekOfYearIso;
    }

    public String getMonthName() {
        return monthName;
    }

    public String getMonthNameAbbreviated() { return monthNameAbbreviated; }

    public String getQuarterName() { return quarterName; }

    public void setWeekOfYearIso(String weekOfYearIso) { this.weekOfYearIso = weekOfYearIso; }

    public void setMonthName(String monthName) { this.monthName = monthName; }

    public void setMonthNameAbbreviated(String monthNameAbbreviated) { this.monthNameAbbreviated = monthNameAbbreviated; }

    public void setQuarterName(String quarterName) { this.quarterName = quarterName; }

    public int getMonthActual() {
        return monthActual;
    }

    public int getQuarterActual() {
        return quarterActual;
    }

    public int getYearActual() {
        return yearActual;
    }

    public void setMonthActual(int monthActual) { this.monthActual = monthActual; }

    public void setQuarterActual(int quarterActual) { this.quarterActual = quarterActual; }

    public void setYearActual(int yearActual) { this.yearActual = yearActual; }

    public Date getFirstDayOfWeek() { return firstDayOfWeek; }

    public Date getLastDayOfWeek() {
        return lastDayOfWeek;
    }

    public Date getFirstDayOfMonth() {
        return firstDayOfMonth;
    }

    public Date getLastDayOfMonth() {
        return lastDayOfMonth;
    }

    public Date getFirstDayOfQuarter() {
        return firstDayOfQuarter;
    }

    public Date getLastDayOfQuarter() {
        return lastDayOfQuarter;
    }

    public Date getFirstDayOfYear() {
        return firstDayOfYear;
    }

    public Date getLastDayOfYear() {
        return lastDayOfYear;
    }

    public void setFirstDayOfWeek(Date firstDayOfWeek) { this.firstDayOfWeek = firstDayOfWeek; }

    public void setLastDayOfWeek(Date lastDayOfWeek) { this.lastDayOfWeek = lastDayOfWeek; }

    public void setFirstDayOfMonth(Date firstDayOfMonth) { this.firstDayOfMonth = firstDayOfMonth; }

    public void setLastDayOfMonth(Date lastDayOfMonth) { this.lastDayOfMonth = lastDayOfMonth; }

    public void setFirstDayOfQuarter(Date firstDayOfQuarter) { this.firstDayOfQuarter = firstDayOfQuarter; }

    public void setLastDayOfQuarter(Date lastDayOfQuarter) { this.lastDayOfQuarter = lastDayOfQuarter; }

    public void setFirstDayOfYear(Date firstDayOfYear) { this.firstDayOfYear = firstDayOfYear; }

    public void setLastDayOfYear(Date lastDayOfYear) { this.lastDayOfYear = lastDayOfYear; }

    public String getMmyyyy() { return mmyyyy; }

    public String getMmddyyyy() { return mmddyyyy; }

    public void setMmyyyy(String mmyyyy) { this.mmyyyy = mmyyyy; }

    public void setMmddyyyy(String mmddyyyy) { this.mmddyyyy = mmddyyyy; }

    /**
     * The boolean getter uses the JavaBeans "is" prefix, so the bean property is weekendIndr.
     */
    public boolean isWeekendIndr() {
        return weekendIndr;
    }

    public void setWeekendIndr(boolean weekendIndr) {
        this.weekendIndr = weekendIndr;
    }
}
