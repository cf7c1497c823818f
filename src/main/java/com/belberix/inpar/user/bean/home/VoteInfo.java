/*
 * Data holder for one vote activity: id, title, images, notes, background colour, start and end
 * times, three instruction texts and two join notes. All twelve fields are strings with plain
 * getters and setters that do no checks. Numbered fields stand in for fixed slots instead of a
 * list, so a fourth instruction would need a new field and accessor pair.
 */
package com.belberix.inpar.user.bean.home;

import com.belberix.inpar.user.bean.BaseModel;

public class VoteInfo extends BaseModel{
    String Id;
    /**
     * Name kept as spelled; its getter and setter use the same spelling, so renaming must change
     * all three together.
     */
    String BackgroudColor;
    /**
     * Start and end times stay strings, so nothing here checks that the start comes before the
     * end.
     */
    String EndTime;
    /**
     * A single string, not a list, even though several images may be meant; splitting, if any,
     * happens outside this class.
     */
    String Imgs;
    String Instructions1;
    String Instructions2;
    String Instructions3;
    String JoinNote1;
    String JoinNote2;
    String Notes;
    String StartTime;
    String Title;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getImgs() {
        return Imgs;
    }

    public void setImgs(String imgs) {
        Imgs = imgs;
    }

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public String getInstructions1() {
        return Instructions1;
    }

    public void setInstructions1(String instructions1) {
        Instructions1 = instructions1;
    }

    public String getInstructions2() {
        return Instructions2;
    }

    public void setInstructions2(String instructions2) {
        Instructions2 = instructions2;
    }

    public String getInstructions3() {
        return Instructions3;
    }

    public void setInstructions3(String instructions3) {
        Instructions3 = instructions3;
    }

    public String getJoinNote1() {
        return JoinNote1;
    }

    public void setJoinNote1(String joinNote1) {
        JoinNote1 = joinNote1;
    }

    public String getJoinNote2() {
        return JoinNote2;
    }

    public void setJoinNote2(String joinNote2) {
        JoinNote2 = joinNote2;
    }

    public String getBackgroudColor() {
        return BackgroudColor;
    }

    public void setBackgroudColor(String backgroudColor) {
        BackgroudColor = backgroudColor;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }
}
