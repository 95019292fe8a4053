/*
 * Emits one dropdown menu item per month name, labelled with that name and the selected year;
 * clicking an item stores its month number and sets the expanded flag to false.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable private fun ColumnScope.MonthDropdownContent(monthNames:List<String>,accentBlue:Color,textPrimary:Color,selectedYearLocalState:MutableState<Int>,selectedMonthState:MutableState<Int>,expandedMonthDropdownState:MutableState<Boolean>){
monthNames.forEachIndexed { index, name->
// months are numbered from 1
val monthNum=index+1
// The item for the selected month is drawn in accentBlue and bold; e.g. index 2 gives month 3,
// which is highlighted when selectedMonthState holds 3.
DropdownMenuItem(text={Text("$name ${selectedYearLocalState.value}",color=if(monthNum==selectedMonthState.value)accentBlue else textPrimary,fontSize=13.sp,fontWeight=if(monthNum==selectedMonthState.value)FontWeight.Bold else FontWeight.Normal)},onClick={selectedMonthState.value=monthNum;expandedMonthDropdownState.value=false})
}
}
