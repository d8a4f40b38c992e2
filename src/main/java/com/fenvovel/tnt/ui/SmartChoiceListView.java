/*
 * Builds a checkable list with one group label followed by child labels, and keeps the group's
 * checked state and the children's in step. setGroupName (or add) must run before any child
 * changes state, because refresh reads groupLable. addChild records each child in childrenView,
 * and both getSelectIds and refresh walk that list. Changes reach refresh from two places: a
 * label's own icon listener (OnClick), and a row tap (onItemClick), which first flips the tapped
 * label.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.fenvovel.tnt.util.Element;

import java.util.Vector;

public class SmartChoiceListView extends SmartListView implements android.widget.AdapterView.OnItemClickListener, ChoiceLabel.OnClickIconListener
{

    /**
     * The group label is added without a separator line and is kept out of childrenView, so it
     * never contributes an id to getSelectIds.
     */
    ChoiceLabel groupLable;
    Vector<ChoiceLabel> childrenView = new Vector<ChoiceLabel>();

    public SmartChoiceListView(Context context)
    {
        super(context);
        setOnItemClickListener(this);
    }

    public void setGroupName(String nameString)
    {
        groupLable = new ChoiceLabel(getContext(), nameString);
        groupLable.setCheckBoxSelectListener(this);
        addView(groupLable, false);
        groupLable.setSingleLine();

    }

    /**
     * Children are appended in vector order after any rows that already exist; an empty vector
     * adds nothing.
     */
    public void addChild(Vector<Element> elementsVector)
    {
        for (int index = 0; index < elementsVector.size(); index++)
        {
            ChoiceLabel tmpChoiceLabel = new ChoiceLabel(getContext(), elementsVector.elementAt(index));
            tmpChoiceLabel.setCheckBoxSelectListener(this);
            addView(tmpChoiceLabel, false);
            childrenView.add(tmpChoiceLabel);
            tmpChoiceLabel.setSingleLine();
        }
    }

    /**
     * Calling add more than once points groupLable at the newest label, while the children of
     * every call pile up in one childrenView.
     */
    public void add(String nameString, Vector<Element> elementsVector)
    {
        setGroupName(nameString);
        addChild(elementsVector);
    }

    /**
     * Collects ids of checked children only, in insertion order; the result is empty when nothing
     * is checked.
     */
    public Vector<Long> getSelectIds()
    {
        Vector<Long> resultVector = new Vector<Long>();
        for (int index = 0; index < childrenView.size(); index++)
        {
            ChoiceLabel tmpView = childrenView.get(index);
            if (tmpView.getSelectStatus())
            {
                resultVector.add(new Long(tmpView.getId()));
            }
        }
        return resultVector;
    }

    @Override
    public void OnClick(ChoiceLabel changeView, boolean seleceStatus)
    {
        refresh(changeView);
    }

    /**
     * A group change pushes the group's state onto every child. A child change recomputes the
     * group from the children.
     */
    private void refresh(ChoiceLabel changeView)
    {
        if (changeView == groupLable)
        {
            for (int index = 0; index < childrenView.size(); index++)
            {
                childrenView.elementAt(index).updateSelectStatus(changeView.getSelectStatus());
            }
        }
        else
        {
            // Unchecking any child unchecks the group. Checking one checks the group only if all
            // children are now checked: with three children, two already checked, checking the
            // third sets the group checked.
            if (changeView.getSelectStatus())
            {
                boolean isAllSelected = true;
                for (int index = 0; index < childrenView.size(); index++)
                {
                    if (!childrenView.elementAt(index).getSelectStatus())
                    {
                        isAllSelected = false;
                        break;
                    }
                }
                groupLable.updateSelectStatus(isAllSelected);
            }
            else
            {
                groupLable.updateSelectStatus(false);
            }
        }
    }

    /**
     * The label is toggled here and then passed to refresh, so tapping the group row also
     * propagates to its children.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        if (v instanceof ChoiceLabel)
        {
            ChoiceLabel view = (ChoiceLabel) v;
            view.updateSelectStatus(!view.getSelectStatus());
            refresh(view);
        }
    }

}
